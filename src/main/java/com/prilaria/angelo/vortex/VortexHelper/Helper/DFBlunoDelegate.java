/*
 * Callbacks for BLE events: adapter support, each scan result with its signal strength, link
 * ready, data received or written, and disconnection.
 */
package com.prilaria.angelo.vortex.VortexHelper.Helper;

public interface DFBlunoDelegate
{
	void 									bleDidUpdateState(boolean bleSupported);
	
	void 									didDiscoverDevice(String address,int rssi);
	
	void 									readyToCommunicate(String dev) ;
																							
	void 									didReceiveData(String dev);

	void 									didWriteData(String dev);

	void 									didDisconnectDevice(String dev);
}
