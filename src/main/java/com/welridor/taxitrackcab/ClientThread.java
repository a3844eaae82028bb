/*
 * Runs the client side of a line-based text protocol over the socket held in I. run opens I.out
 * and I.in, sets I.connected to 2 and sends the setup line when a phone number is known. It then
 * reads one line at a time and hands each to processGPRSdata, until the server closes the stream
 * or I.connected changes. Each line is split on underscores, and its first field is a code that
 * chooses how I's shared state (vehicle list, fuel stations, lock flag, call offer) is updated and
 * which map, dialog or notification work is posted to the main thread. Outgoing lines are written
 * through I.out only while it is non-null and I.Registered is true. On every exit, normal or by
 * exception, the socket is closed, I.out is cleared and I.connected goes back to 0.
 */
package com.welridor.taxitrackcab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class ClientThread implements Runnable {
    @Override
    public void run() {
        try{
            // Autoflush is on, so every println is sent at once without an explicit flush.
            I.out = new PrintWriter(I.socket.getOutputStream(), true);
            I.in  = new BufferedReader(new InputStreamReader(I.socket.getInputStream()));
            // 2 is the value the read loop below tests; both exit paths reset it to 0.
            I.connected=2;
            I.updateConnectedStatus();
            Log.d("AAAAAAAAAA", "Connected to server");

            // With an empty phone number the thread still listens, but it does not announce itself
            // here.
            if (!I.MyPhoneNumber.equals("")){
                send_initial_setup_to_server();
            }


            String inputLine;
            // The loop exits when the server closes the link (a null line) or when I.connected is
            // set to something other than 2.
            while(I.connected==2) {
                // readLine blocks this thread until a full line or end of stream arrives, so a
                // change to I.connected made meanwhile is only seen after the next line.
                inputLine=I.in.readLine();
                if (inputLine == null) {
                    break;
                }
                // processGPRSdata sets I.connected to 2 again for every line it handles.
                processGPRSdata(inputLine);
            }


            // Clearing I.out makes every sender that checks I.out != null stop writing.
            I.socket.close();
            I.connected=0;
            I.out=null;
            I.updateConnectedStatus();
        }
        catch(Exception e){
            // A failing close is only printed, so the state below is still reset.
            try {
                I.socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            I.connected=0;
            I.out=null;
            I.updateConnectedStatus();
        }
    }

    /**
     * Sends the &&04 setup line and then the lock request on a new thread, so the caller is not
     * held by the socket writes or the sleeps.
     */
    public static void send_initial_setup_to_server() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Values are joined with underscores and end with one; for example phone 555, IMEI
                // 12, driver D and plate P1 give &&04_555_12_0_D_P1_. A value that contains an
                // underscore would add a field.
                String tempstr = "&&04_" +
                        I.MyPhoneNumber + "_" +
                        I.MyIMEI + "_" +
                        "0_" +
                        I.DriverName + "_" +
                        I.PlateNo + "_";
                // I.out is null while disconnected; the lock request below runs either way and
                // applies the same check itself.
                if (I.out != null && I.Registered) {
                    I.out.println(tempstr);
                    I.check_server_connection();
                    Log.d("AAAAAAAAAA", "INITIAL SETUP");
                }

                try {
                    // The short pause spaces the setup line from the &&15 request that follows it.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Called on this background thread, so its one-second sleep delays only this
                // thread.
                request_lock_state_from_server();

            }
        }).start();
    }

    /**
     * Writes &&15_<phone>_ when connected and registered, then sleeps one second whether or not
     * anything was sent, holding the calling thread for that second.
     */
    public static void request_lock_state_from_server() {

        String tempstr="&&15_"+
                I.MyPhoneNumber+"_";
        if (I.out!=null && I.Registered) {
            I.out.println(tempstr);
            I.check_server_connection();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles one protocol line: fields[0] chooses the branch and the later underscore-separated
     * fields are its arguments. An exception in a branch is logged by the outer catch, and the map
     * is still redrawn at the end.
     */
    public static void processGPRSdata(String data) {

        // Any received line counts as proof of a live link, so the flags and the indicator are
        // refreshed before parsing.
        I.hasPortCommunication=true;
        I.connected=2;
        I.updateConnectedStatus();

        data=data.trim();

        // split drops trailing empty strings, so a line ending in _ has no empty last field, and
        // an empty line gives one empty field; fields[0] therefore always exists.
        final String[] fields = data.split("_");
        String mcode=fields[0];

        Log.d("AAAAAAAAAA", "msg received " + data);


        try {

            // &&11 is a vehicle update: field 1 is an IMEI, and fields 2 onward are number=value
            // pairs stored in ValuesCol.
            if (mcode.equals("&&11")) {

                if (I.Registered) {
                    // Every entry whose TelePhoneIMEI matches is updated, so duplicate entries all
                    // receive the same values.
                    for (int systemIndex = 0; systemIndex < I.systemColl.size(); systemIndex++) {

                        // With an empty systemColl this is never read; a line without field 1
                        // throws to the outer catch.
                        String mTelePhoneIMEI = fields[1];

                        if (mTelePhoneIMEI.equals(I.systemColl.get(systemIndex).TelePhoneIMEI))
                        {

                            try {

                                // Clearing first means keys missing from this line are gone
                                // afterwards, not kept from the previous update.
                                I.systemColl.get(systemIndex).ValuesCol.clear();

                                for (int i = 2; i < fields.length; i++) {

                                    // A pair with no '=', no value or a non-numeric key is skipped
                                    // silently; a key repeated later in the line overwrites the
                                    // earlier value.
                                    try {

                                        final String[] values = fields[i].split("=");
                                        int valno = Integer.parseInt(values[0]);
                                        I.systemColl.get(systemIndex).ValuesCol.put(valno, values[1]);

                                    } catch (Exception e) {

                                    }

                                }

                                // Keys 1 and 2 are joined as dd-MM-yyyy HH:mm:ss text for
                                // date_UTC_to_Local, and the result is parsed back with the same
                                // pattern.
                                SimpleDateFormat formatterI = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                String convDateTime = I.date_UTC_to_Local(I.systemColl.get(systemIndex).ValuesCol.get(1) + " " + I.systemColl.get(systemIndex).ValuesCol.get(2));

                                // Both keys are overwritten in place, so afterwards ValuesCol
                                // holds the local date and time, not the UTC ones.
                                I.systemColl.get(systemIndex).ValuesCol.put(1, I.dateFormatter.format(formatterI.parse(convDateTime)));
                                I.systemColl.get(systemIndex).ValuesCol.put(2, I.timeFormatter.format(formatterI.parse(convDateTime)));



                                // The longitude (key 9) goes first and the latitude (key 8)
                                // second, as in the &&45 branch. A missing key makes parseDouble
                                // throw, and the rest of this update, State included, is skipped.
                                PointCustom aPointX = new PointCustom(
                                        Double.parseDouble(I.systemColl.get(systemIndex).ValuesCol.get(9)),
                                        Double.parseDouble(I.systemColl.get(systemIndex).ValuesCol.get(8)),
                                        convDateTime);

                                // Points accumulate; nothing here trims V_points.
                                I.systemColl.get(systemIndex).V_points.add(aPointX);

                                I.systemColl.get(systemIndex).incomingData = 1;



                                    // If key 30 is absent or not numeric, the exception also skips
                                    // the client number from key 31.
                                    I.systemColl.get(systemIndex).State = Integer.parseInt(I.systemColl.get(systemIndex).ValuesCol.get(30));

                                        I.systemColl.get(systemIndex).clientnumber = I.systemColl.get(systemIndex).ValuesCol.get(31);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }
            } else if (mcode.equals("&&14")) {
                // &&14 reads no fields; it only saves the current parameters.
                I.write_Parameters_toPreferences();

            } else if (mcode.equals("&&20")) {//Price indicator


                // A line with fewer than nine fields, or with a non-numeric field 2, 3, 6 or 7,
                // throws before anything is added.
                VGas aGas = new VGas(fields[1],
                        Double.valueOf(fields[2]),
                        Double.valueOf(fields[3]),
                        fields[4],
                        fields[5],
                        Integer.parseInt(fields[6]),
                        Double.valueOf(fields[7]),
                        fields[8]);

                // Stations are appended, so a station sent twice is listed twice.
                I.gasColl.add(aGas);


                // The minimum is recomputed over the whole list; if every price is at least 999,
                // minFuelPrice stays 999.0.
                I.minFuelPrice=999.0;
                for (int i=0; i<I.gasColl.size(); i++) {
                    if (I.gasColl.get(i).Price<I.minFuelPrice)
                        I.minFuelPrice=I.gasColl.get(i).Price;
                }


                // The map view is changed on its own thread, so the fit is posted rather than run
                // on the socket thread.
                I.OSMmap.post(new Runnable() {
                    @Override
                    public void run() {
                        GeoPoint p;

                        GeoPoint gasPoint;

                        // The bounds start inverted, so the first point compared sets both the
                        // minimum and the maximum.
                        int maxLatitude = Integer.MIN_VALUE;
                        int minLatitude = Integer.MAX_VALUE;
                        int maxLongitude = Integer.MIN_VALUE;
                        int minLongitude = Integer.MAX_VALUE;

                        // The current map centre is included, so the fitted view keeps it in sight
                        // along with the stations.
                        p = new GeoPoint(I.centerLatitude, I.centerLongitude);
                        if (p.getLatitudeE6() < minLatitude) {
                            minLatitude = p.getLatitudeE6();
                        }
                        if (p.getLatitudeE6() > maxLatitude) {
                            maxLatitude = p.getLatitudeE6();
                        }
                        if (p.getLongitudeE6() < minLongitude) {
                            minLongitude = p.getLongitudeE6();
                        }
                        if (p.getLongitudeE6() > maxLongitude) {
                            maxLongitude = p.getLongitudeE6();
                        }

                        // cntt counts the stations seen; zooming is skipped when there are none.
                        int cntt=0;

                        for (int i=0; i<I.gasColl.size(); i++) {

                            gasPoint = new GeoPoint(I.gasColl.get(i).Lat, I.gasColl.get(i).Lon);

                            cntt++;
                            if (gasPoint.getLatitudeE6() < minLatitude) {
                                minLatitude = gasPoint.getLatitudeE6();
                            }
                            if (gasPoint.getLatitudeE6() > maxLatitude) {
                                maxLatitude = gasPoint.getLatitudeE6();
                            }
                            if (gasPoint.getLongitudeE6() < minLongitude) {
                                minLongitude = gasPoint.getLongitudeE6();
                            }
                            if (gasPoint.getLongitudeE6() > maxLongitude) {
                                maxLongitude = gasPoint.getLongitudeE6();
                            }

                        }

                        // Each side gets a margin. For example, a latitude span of 300 (E6 units)
                        // first raises the maximum by 100, then the minimum drops by a third of
                        // the new span of 400, which is 133. Longitude uses fifths in the same
                        // way.
                        maxLatitude+=(maxLatitude-minLatitude)/3;
                        maxLongitude+=(maxLongitude-minLongitude)/5;
                        minLatitude-=(maxLatitude-minLatitude)/3;
                        minLongitude-=(maxLongitude-minLongitude)/5;

                        // The osmdroid constructor takes north, east, south, west, so the maxima
                        // come first.
                        BoundingBoxE6 bb = new BoundingBoxE6(maxLatitude, maxLongitude, minLatitude, minLongitude);

                        if (cntt>0)
                            I.OSMmap.zoomToBoundingBox(bb);


                        // After the zoom, the screen-centre pixel is turned back into coordinates,
                        // so the stored centre and zoom match what the map now shows.
                        p = (GeoPoint) I.OSMmap.getProjection().fromPixels(I.m_width / 2, I.m_height / 2);

                        I.centerLatitude = p.getLatitude();
                        I.centerLongitude = p.getLongitude();
                        I.zoomL = I.OSMmap.getZoomLevel();


                        I.txtZoom.setText(Integer.toString(I.zoomL));

                    }
                });



            } else if (mcode.equals("&&35")) {

                // Field 1 is 0 or 1; any other value leaves I.Lock as it is, but permissions are
                // still refreshed and saved.
                if (fields[1].equals("0")) {//unlocked


                    I.Lock=false;



                }else if (fields[1].equals("1")) {//locked

                    I.Lock=true;



                }

                I.update_permissions();
                I.write_Parameters_toPreferences();


            }else if (mcode.equals("&&45")) {

                // An offer is acted on only while I.TaxiState is 1; otherwise the line is ignored.
                if (I.TaxiState==1) {

                    if (!I.accepted_call) {

                        // Field 2 is latitude, field 3 longitude, field 1 the call id. They are
                        // read here, so a short line fails in the catch below before the ring.
                        final double latitude = Double.parseDouble(fields[2]);
                        final double longitude = Double.parseDouble(fields[3]);

                        I.focusedSystem=-999;

                        I.bringtofront();

                        I.aAudioManager.setSpeakerphoneOn(true);

                        try {

                            // A ring still playing for an earlier offer is stopped first, or
                            // nothing would ever stop it once I.mp points at the new one.
                            if (I.mp != null) {
                                I.mp.stop();
                            }
                            // MediaPlayer.create returns null when the sound cannot be prepared;
                            // setLooping then throws, the empty catch swallows it, and the offer
                            // continues without sound.
                            I.mp = MediaPlayer.create(I.BasicContext, R.raw.taxi);
                            I.mp.setLooping(true);
                            I.mp.start();

                        } catch (Exception e) {
                        }

                        // Everything that touches views runs on the main looper; the zero delay
                        // only queues it behind pending UI work.
                        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                I.cntTimer.start();

                                I.selLatitude = latitude;
                                I.selLongitude = longitude;


                                I.popupmsg4.post(new Runnable() {
                                    public void run() {
                                        long sdst = 0;
                                        try {
                                            float[] results = new float[2];
                                            // distanceBetween writes the distance in metres into
                                            // results[0]; on failure sdst stays 0 and the label
                                            // shows 0 m.
                                            Location.distanceBetween(I.myLatitude, I.myLongitude, I.selLatitude, I.selLongitude, results);
                                            sdst = Math.round((double) results[0]);
                                        } catch (Exception e) {
                                        }
                                        I.popupmsg4.setText(I.BasicContext.getString(R.string.msg186) + Long.toString(sdst) + " m");
                                        I.popupmsg5.setText("-");
                                    }
                                });

                                I.find_route(I.myLatitude, I.myLongitude, I.selLatitude, I.selLongitude);


                                GeoPoint p1, p2;

                                p1 = new GeoPoint(I.selLatitude, I.selLongitude);
                                p2 = new GeoPoint(I.myLatitude, I.myLongitude);

                                int maxLatitude, minLatitude, maxLongitude, minLongitude;

                                // The box holds just the two points; each axis is compared so the
                                // constructor gets the maximum before the minimum.
                                if (I.selLatitude > I.myLatitude) {
                                    maxLatitude = p1.getLatitudeE6();
                                    minLatitude = p2.getLatitudeE6();
                                } else {
                                    maxLatitude = p2.getLatitudeE6();
                                    minLatitude = p1.getLatitudeE6();
                                }

                                if (I.selLongitude > I.myLongitude) {
                                    maxLongitude = p1.getLongitudeE6();
                                    minLongitude = p2.getLongitudeE6();
                                } else {
                                    maxLongitude = p2.getLongitudeE6();
                                    minLongitude = p1.getLongitudeE6();
                                }

                                BoundingBoxE6 bb = new BoundingBoxE6(maxLatitude, maxLongitude, minLatitude, minLongitude);
                                I.OSMmap.zoomToBoundingBox(bb);


                                // The centre is the midpoint in E6 units, divided back to degrees;
                                // for example, a minimum of 1000000 and a maximum of 3000000 give
                                // 2.0.
                                I.centerLatitude = ((double) minLatitude + ((double) maxLatitude - (double) minLatitude) / 2) / 1E6;
                                I.centerLongitude = ((double) minLongitude + ((double) maxLongitude - (double) minLongitude) / 2) / 1E6;

                                // One level further out than the fitted zoom, so both points lie
                                // inside the view.
                                I.zoomL = I.OSMmap.getZoomLevel() - 1;


                                I.center_and_zoom(I.centerLatitude, I.centerLongitude, I.zoomL);

                                I.txtZoom.setText(Integer.toString(I.zoomL));

                                Log.d("BBBBBBBBBB", Integer.toString(maxLatitude) + " " + Integer.toString(maxLongitude) + " " + Integer.toString(minLatitude) + " " + Integer.toString(minLongitude) + " " + Double.toString(I.centerLatitude) + " " + Double.toString(I.centerLongitude) + " " + Integer.toString(I.zoomL));


                                // A new entry for the call id in field 1 is appended and selected;
                                // entries from earlier offers stay in systemColl.
                                VSystem aV = new VSystem(fields[1]);
                                I.systemColl.add(aV);
                                I.selectedID = I.systemColl.size() - 1;


                                I.popupmsg3.setText("");

                                // With exactly five fields, field 4 is used as the address unless
                                // it starts with "null", in which case nothing is looked up. Any
                                // other field count triggers getAddress.
                                if (fields.length == 5 && !fields[4].equals("")) {
                                    if (fields[4].indexOf("null") != 0) {
                                        I.strAddress = fields[4];
                                        I.recreateTextView();
                                        I.popupmsg3.setText(fields[4]);
                                    }
                                } else {
                                    I.getAddress(I.selLatitude, I.selLongitude);
                                }

                                I.request.setVisibility(View.VISIBLE);



                                // The current device time goes through date_UTC_to_Local like the
                                // server times in &&11, so keys 1 and 2 are filled the same way.
                                SimpleDateFormat formatterI = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                String convDateTime = I.date_UTC_to_Local(formatterI.format(new Date()));



                                try {
                                    I.systemColl.get(I.selectedID).ValuesCol.put(1, I.dateFormatter.format(formatterI.parse(convDateTime)));
                                    I.systemColl.get(I.selectedID).ValuesCol.put(2, I.timeFormatter.format(formatterI.parse(convDateTime)));

                                    // Key 8 holds the latitude and key 9 the longitude, the layout
                                    // the &&11 branch reads.
                                    I.systemColl.get(I.selectedID).ValuesCol.put(8, fields[2]);
                                    I.systemColl.get(I.selectedID).ValuesCol.put(9, fields[3]);

                                    PointCustom aPointX = new PointCustom(Double.parseDouble(fields[3]), Double.parseDouble(fields[2]), convDateTime);

                                    I.systemColl.get(I.selectedID).V_points.add(aPointX);

                                    I.systemColl.get(I.selectedID).incomingData = 1;

                                    I.systemColl.get(I.selectedID).State = 1;

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }


                            }
                        }, 0L);

                    }else{
                        // While a call is already accepted, a new offer is answered with
                        // &&26_<phone>_<id>_0_ and does not ring.
                        try {
                            String tempstr = "&&26_" + I.MyPhoneNumber + "_" + fields[1] + "_0_";
                            if (I.out != null && I.Registered) {
                                I.out.println(tempstr);
                            }}
                        catch (Exception e)
                        {

                        }
                    }

                }

            }else if (mcode.equals("&&81")) {

                // Field 1 is MESSAGE, LOCK or UNLOCK; any other value does nothing.
                if (fields[1].equals("MESSAGE")) {

                    // Read before posting, so a line without field 2 fails in the catch below.
                    final String message = fields[2];
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(I.ProgramAct);
                            alertDialogBuilder.setTitle("TAXI-TRACK");

                            alertDialogBuilder
                                    .setTitle("TAXI-TRACK")
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {

                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();


                        }
                    }, 0L);

                    I.builder.setSmallIcon(R.drawable.notification);
                    I.builder.setTicker("TAXI-TRACK");
                    I.builder.setWhen(System.currentTimeMillis());
                    I.builder.setContentTitle("TAXI-TRACK");
                    I.builder.setContentText(fields[2]);
                    I.builder.setContentIntent(I.pendingIntent);
                    I.builder.setAutoCancel(true);
                    // The id is incremented after each notify, so successive notifications appear
                    // separately and do not replace one another.
                    I.notificationManager.notify(I.notification_id, I.builder.build());
                    I.notification_id++;

                }else if (fields[1].equals("LOCK")) {

                    // Same effect as &&35 with field 1 set to 1, plus a notification.
                    I.Lock=true;

                    I.update_permissions();
                    I.write_Parameters_toPreferences();

                    I.builder.setSmallIcon(R.drawable.notification);
                    I.builder.setTicker("TAXI-TRACK");
                    I.builder.setWhen(System.currentTimeMillis());
                    I.builder.setContentTitle("TAXI-TRACK");
                    I.builder.setContentText(I.BasicContext.getString(R.string.lock));
                    I.builder.setContentIntent(I.pendingIntent);
                    I.builder.setAutoCancel(true);
                    I.notificationManager.notify(I.notification_id, I.builder.build());
                    I.notification_id++;

                }else if (fields[1].equals("UNLOCK")) {

                    I.Lock=false;

                    I.update_permissions();
                    I.write_Parameters_toPreferences();

                    I.builder.setSmallIcon(R.drawable.notification);
                    I.builder.setTicker("TAXI-TRACK");
                    I.builder.setWhen(System.currentTimeMillis());
                    I.builder.setContentTitle("TAXI-TRACK");
                    I.builder.setContentText(I.BasicContext.getString(R.string.unlock));
                    I.builder.setContentIntent(I.pendingIntent);
                    I.builder.setAutoCancel(true);
                    I.notificationManager.notify(I.notification_id, I.builder.build());
                    I.notification_id++;

                }

            }else if (mcode.equals("&&82")) {

                // Field 2 is the message text for both the dialog and the notification. It is read
                // before posting, so a line without it fails in the catch below.
                final String message = fields[2];
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(I.ProgramAct);
                        // This title is replaced by the msg178 string in the chain below, so field
                        // 1 is not shown.
                        alertDialogBuilder.setTitle(fields[1]);

                        alertDialogBuilder
                                .setTitle(I.BasicContext.getString(R.string.msg178))
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {

                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    }
                }, 0L);

                I.builder.setSmallIcon(R.drawable.notification);
                I.builder.setTicker("TAXI-TRACK");
                I.builder.setWhen(System.currentTimeMillis());
                I.builder.setContentTitle("TAXI-TRACK");
                I.builder.setContentText(fields[2]);
                I.builder.setContentIntent(I.pendingIntent);
                I.builder.setAutoCancel(true);
                I.notificationManager.notify(I.notification_id, I.builder.build());
                I.notification_id++;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("AAAAAA", ex.toString());
        }


        // Runs after every line, even one that failed to parse, so the map is redrawn with
        // whatever state changed.
        I.OSMmap.post(new Runnable() {
            @Override
            public void run() {
                I.OSMmap.invalidate();
            }
        });

    }

}
