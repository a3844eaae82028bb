package com.welridor.taxitrackcab;

/**
 * Result of GetAddressPositionTask: the position found, or null, and the routing flag.
 */
public class Wrapper {

	LatLng position;
	String has_routing;
}
