package com.welridor.taxitrackcab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A system (a client's phone) known from the server. ValuesCol keys: 1 date, 2 time,
 * 8 latitude, 9 longitude, 30 state, 31 client number.
 */
public class VSystem {

	String TelePhoneIMEI;
	Map<Integer, String> ValuesCol = new HashMap<Integer, String>();
	List<PointCustom> V_points = new ArrayList<PointCustom>();
	int incomingData = 0;
	int State = 0;
	String clientnumber = "";
	double theta = 0;

	public VSystem(String TelePhoneIMEI) {
		this.TelePhoneIMEI = TelePhoneIMEI;
	}
}
