package com.welvatec.tordarel.b;

/**
 * Prepares the supporting library.
 */
public class b {

/**
 * Makes the loader the current thread's context class loader, from which the mail and
 * activation libraries look up their providers and content handlers.
 */
public static void a(ClassLoader loader) {
	// Nothing puts back the previous loader, so it stays for the thread.
	Thread.currentThread().setContextClassLoader(loader);
}
}
