/*
 * Loads the native routing libraries once and checks that the native side reports the same release
 * string and version number as the Java constants in VERSION. Initializing Build calls load, which
 * initializes VERSION. VERSION's static block and makeNumber both call VERSION.load, and its
 * _loaded flag keeps the libraries from loading twice. validate throws a RuntimeException on any
 * mismatch, while isValid only reports whether a caller's string equals the native release.
 */
package com.prisaza.dm.android.routing;

import android.util.Log;

public final class Build {

	private Build() {
		
	}
	
	static {
		load();
	}
		
	public static boolean isValid(String version) {
		VERSION.load();
		return VERSION.validate(version);
	}		
	
	/**
	* JNI stuffs
	*/
	public static void load() {
		VERSION.load();
		VERSION.validate();
	}
	
	public static final class VERSION {

		private VERSION() {
		
		}

		public static final String RELEASE = "1.0.1";
		/**
		 * makeNumber calls load first, so the libraries are present before this native call runs
		 * during class initialization.
		 */
		public static final long NUMBER = makeNumber(1,0,1,0);	
		
		// No initializer: makeNumber in NUMBER's initializer above sets it first, and an
		// initializer here would set it back to false.
		private static boolean _loaded;		
		
		static {
			load();
			validate();
		}		

		static void load() {
			if (!_loaded) {
				System.loadLibrary("c++_shared");
				System.loadLibrary("hdmmapcore");
				_loaded = true;
				// The log message calls two native getters, so it can only run after both
				// loadLibrary calls succeed.
				Log.i("BuildVersion", "Router version release: " + getNativeRelease() + " number: " + getNativeNumber());
			}
		}
		
		public static long makeNumber(int major, int minor, int patch, int build) {
			load();
			return makeNumberNative(major, minor, patch, build);
		}

		static void validate() {
			String val1 = getNativeRelease();
			if (!RELEASE.equals(val1)) {
				throw new RuntimeException("Invalid HDMRouting native library. Actual version: " + val1 + " Expected version: " + RELEASE);
			}

			long val2 = getNativeNumber();
			if (NUMBER != val2) {
				throw new RuntimeException("Invalid HDMRouting native library. Actual version number: " + val2 + " Expected version number: " + NUMBER);
			}
		}				

		static boolean validate(String version) {
			String val1 = getNativeRelease();
			// A null version gives false rather than throwing.
			if (version != null && version.equals(val1)) {
				return true;
			} else {
				return false;
			}
		}

		public static native long getNativeNumber();
		public static native String getNativeRelease();
		private static native long makeNumberNative(int major, int minor, int patch, int build);
	}	
}
