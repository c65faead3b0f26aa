// Stand-in for Adobe AIR's native extension API (com.adobe.fre), which only the AIR host has:
// the members the app's AIR entry points use. The AIR host creates the extension and calls it.
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String name);

	void dispose();
}
