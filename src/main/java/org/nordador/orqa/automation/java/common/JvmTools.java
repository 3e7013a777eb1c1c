package org.nordador.orqa.automation.java.common;

/**
 * Facts about the running JVM.
 */
public class JvmTools {

	private static Integer javaMajorVersion;

	/**
	 * Handles both version schemes: "1.8.0_292" gives 8, while "11.0.2" and "17" give 11 and 17. The
	 * result is computed once and cached.
	 */
	public synchronized static int getJavaMajorVersion() {
		if (javaMajorVersion == null) {
			String[] versionComponents = System.getProperty("java.version").split("[^\\d]"); //$NON-NLS-1$ //$NON-NLS-2$
			if (versionComponents.length == 0) {
				javaMajorVersion = -1;
			} else {
				int firstSegment = Integer.parseInt(versionComponents[0]);
				// "1.8.0_292" splits into 1, 8, 0, 292; a leading 1 marks the old scheme, so the
				// second part is the major. A bare "1" stays 1.
				if (firstSegment <= 1 && versionComponents.length != 1) {
					javaMajorVersion = Integer.parseInt(versionComponents[1]);
				} else {
					javaMajorVersion = firstSegment;
				}
			}
		}
		return javaMajorVersion;
	}
}
