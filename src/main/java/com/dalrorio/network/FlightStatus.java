/*
 * Plain holder for status values, with public mutable fields that are set and read directly;
 * Telemetry keeps one shared instance and returns it. toString prints only the first seven fields,
 * leaving out mode through acc.
 */
package com.dalrorio.network;

public class FlightStatus {
    public long gps;
    public long hacc;    // Horizontal accuracy
    public long vacc;    // Vertical accuracy
    public int  flight;
	public int  sensor;
	public int  battery;
	public int  batt_cap;
	public int  mode;
	public int  charge;
	public int  head_forward;
	public int  error_id;

	public int  tof_enable;
	public int  tof;

	public int  acc;

    @Override
    public String toString() {
        return "Fligh Status: "
                + " gps:" + gps
                + " hacc:" + hacc
                + " vacc" + vacc
                + " flight:" + flight
                + " sensor:" + sensor
                + " battery:" + battery
                + " batt_cap:" + batt_cap;
    }
}
