/*
 * Mutable holder for one alert record, with every value kept as a String; its fields mirror the
 * alertassos table columns plus Date and Direcc, and the map info window shows Date, Direcc and
 * Plate.
 */
package com.gallerex.movipdriver.sos;

public class Sos {

    private String miId;
    private String DateGps;
    /**
     * Coordinates stay as text; nothing here parses or range-checks them, so a caller placing a
     * marker must convert them.
     */
    private String Latitude;
    private String Longitude;
    private String Device_Id;
    private String Plate;
    /**
     * Date is separate from DateGps; the constructor and setters set each one independently.
     */
    private String Date;
    private String Direcc;

    private String nomChofer;
    private String apechofer;
    private String Phone;

    /**
     * Arguments are assigned in declaration order, as given; nulls and empty strings are accepted,
     * so a null Date, Direcc or Plate reaches the info window's TextViews unchanged.
     */
    public Sos ( String id, String DateGps, String Latitude, String Longitude, String Device_Id, String Plate, String Date, String Direcc, String nomChofer, String apechofer , String Phone ) {
        this.miId = id;
        this.DateGps = DateGps;
        this.Latitude = Latitude;
        this.Longitude = Longitude;
        this.Device_Id = Device_Id;
        this.Plate = Plate;
        this.Date = Date;
        this.Direcc = Direcc;
        this.nomChofer = nomChofer;
        this.apechofer = apechofer;
        this.Phone = Phone;
    }

    public String getmiId() {
        return miId;
    }
    public String getDateGps() {
        return DateGps;
    }
    public String getLatitude() {
        return Latitude;
    }
    public String getLongitude() {
        return Longitude;
    }
    public String getDevice_Id() {
        return Device_Id;
    }

    public String getPlate() {
        return Plate;
    }
    public String getDate() {
        return Date;
    }
    public String getDirecc() {
        return Direcc;
    }
    public String getnomChofer() {
        return nomChofer;
    }

    public String getapechofer() {
        return apechofer;
    }

    public String getPhone() {
        return Phone;
    }

    /**
     * Setters replace a single field without validation; a marker keeping this object as its tag
     * shows the new values the next time its info window is built.
     */
    public void setmiId(String id) {
        this.miId = id;
    }

    public void setDateGps(String DateGps) {
        this.DateGps = DateGps;
    }
    
    public void setLatitude(String Latitude) {
        this.Latitude = Latitude;
    }
    
    public void setLongitude(String Longitude) {
        this.Longitude = Longitude;
    }
    
    public void setDevice_Id(String Device_Id) {
        this.Device_Id = Device_Id;
    }

    public void setPlate(String Plate) {
        this.Plate = Plate;
    }
    
    public void setDate(String Date) {
        this.Date = Date;
    }
    
    public void setDirecc(String Direcc) {
        this.Direcc = Direcc;
    }
    
    public void setnomChofer(String nomChofer) {
        this.nomChofer = nomChofer;
    }
    
    public void setapechofer(String apechofer) {
        this.apechofer = apechofer;
    }

    public void setPhone(String Phone) {
        this.Phone = Phone;
    }
}
