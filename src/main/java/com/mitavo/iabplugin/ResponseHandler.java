/*
 * Receives an asynchronous HTTP response body; verify treats null as failure.
 */
package com.mitavo.iabplugin;

public interface ResponseHandler
{
	public void onResult( String result );
}
