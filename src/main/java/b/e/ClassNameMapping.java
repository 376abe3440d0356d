package b.e;

/**
 * Class names written to files and runtime class names. The names of this library are written as
 * they are.
 */
public final class ClassNameMapping {
	private ClassNameMapping() {
	}

	public static String toExternalName(String className) {
		return className;
	}

	public static String toInternalName(String externalName) {
		return externalName;
	}
}
