package com.welridor.taxitrackcab;

/**
 * A fuel station from a &&20 answer, in the order of its fields. Firm holds a name from
 * I.gasFirmList.
 */
public class VGas {

	String Name;
	Double Lat;
	Double Lon;
	String Firm;
	String Address;
	int Type;
	Double Price;
	String Date;

	public VGas(String Name, Double Lat, Double Lon, String Firm, String Address, int Type, Double Price, String Date) {
		this.Name = Name;
		this.Lat = Lat;
		this.Lon = Lon;
		this.Firm = Firm;
		this.Address = Address;
		this.Type = Type;
		this.Price = Price;
		this.Date = Date;
	}
}
