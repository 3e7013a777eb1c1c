package org.nordador.orqa.automation.java.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.events.exceptions.TargetNotFoundException;

class JavaAppExceptionTest {

	@Test
	void ownKindsPassThroughUnchanged() {
		JavaAppException notFound = new TargetNotFoundException("//Missing");
		// A JavaAppException is returned as the same instance, not wrapped again.
		assertSame(notFound, JavaAppException.wrap(notFound));
		assertEquals("TargetNotFoundException", notFound.getExceptionClassDisplayName());
	}

	@Test
	void foreignThrowableKeepsItsNameMessageAndStack() {
		IllegalStateException cause = new IllegalStateException("broken");
		JavaAppException wrapped = JavaAppException.wrap(cause);
		assertEquals("IllegalStateException", wrapped.getExceptionClassDisplayName());
		assertEquals("IllegalStateException: broken", wrapped.toString());
		// The stack trace is copied, so the host still sees where the error arose without the
		// cause.
		assertArrayEquals(cause.getStackTrace(), wrapped.getStackTrace());
		assertNull(wrapped.getCause()); // the host need not have the application's classes
	}

	@Test
	void anonymousClassIsNamedByItsBinaryName() {
		// An anonymous class has no simple name, so its binary name is used, and toString shows
		// only that name because there is no message.
		JavaAppException wrapped = JavaAppException.wrap(new RuntimeException() {});
		assertEquals(getClass().getName() + "$1", wrapped.getExceptionClassDisplayName());
		assertEquals(wrapped.getExceptionClassDisplayName(), wrapped.toString());
	}
}
