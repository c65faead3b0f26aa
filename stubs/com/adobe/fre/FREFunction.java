// Stand-in for Adobe AIR's native extension API (com.adobe.fre): a function ActionScript calls.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
