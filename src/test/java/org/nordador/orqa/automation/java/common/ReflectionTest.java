package org.nordador.orqa.automation.java.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Setting properties, as the event capture sets event and listener fields. */
class ReflectionTest {

	static class Bean {
		int size;
		String name = "old";
		String secret;

		public void setCount(int count) {
			size = count;
		}

		public void setName(String name) {
			if (name.isEmpty())
				throw new IllegalArgumentException("empty");
			this.name = name;
		}

		@SuppressWarnings("unused")
		private void setSecret(String secret) {
			this.secret = secret;
		}
	}

	@Test
	void setterTakesABoxedValueForItsPrimitiveParameter() {
		Bean bean = new Bean();
		// Both publicOnly values find the public setter, with 3 boxed to Integer for the int
		// parameter.
		Reflection.setPropertyWithReflection(bean, "count", true, 3);
		assertEquals(3, bean.size);
		Reflection.setPropertyWithReflection(bean, "count", false, 4);
		assertEquals(4, bean.size);
	}

	@Test
	void rejectedValueIsNotWrittenToTheField() {
		Bean bean = new Bean();
		// The setter's own exception comes back as the cause of an UnsupportedOperationException,
		// and the field keeps its value.
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
				() -> Reflection.setPropertyWithReflection(bean, "name", false, ""));
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
		assertEquals("old", bean.name);
	}

	@Test
	void publicOnlyUsesNoPrivateSetter() {
		Bean bean = new Bean();
		// With publicOnly true the private setter is not used, and nothing writes the field
		// directly, so the call fails.
		assertThrows(UnsupportedOperationException.class, () -> Reflection.setPropertyWithReflection(bean, "secret", true, "x"));
		assertNull(bean.secret);
	}
}
