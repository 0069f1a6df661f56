/*
 * Holds one trip row of the history screen as a mutable value object: an id, two sets of date,
 * place and coordinates, a rating, a name, a plate, a rate and the idrequest text.
 * historialverActivity builds instances from the JSON reply and fills one set when it creates the
 * row. It fills the other set later through the setters, and its adapter reads everything back
 * through the getters. Dates and places are kept as display-ready strings and coordinates as boxed
 * Doubles, with 0.0 marking a set not yet filled.
 */
package com.gallerex.movipdriver.informes;

public class Historial {

    /**
     * Matched against each JSON entry's Request_Id so that several entries of one trip merge into
     * a single row.
     */
    private String idHistorial;
    /**
     * The fechao, lugaro, lato and lono fields are filled from a NUEVO entry, and the viewer shows
     * them in its origin views; an empty fechao means no such entry was seen.
     */
    private String fechaoHistorial;
    private String lugaroHistorial;
    /**
     * The fechad, lugard, latd and lond fields come from a Cerrada con exito entry; rows whose
     * fechad stays empty are dropped before display.
     */
    private String fechadHistorial;
    private String lugardHistorial;
    /**
     * Numeric text; the viewer stores "0" in place of a non-numeric rating.
     */
    private String calificHistorial;
    private String nombreHistorial;
    private String placaHistorial;
    private Double latoHistorial;
    private Double lonoHistorial;
    private Double latdHistorial;
    private Double londHistorial;
    /**
     * Summed into the footer totals and shown with two decimals in each list row.
     */
    private Double valtotalHistorial;

    /**
     * Raw text of the JSON idrequest field; the literal "null" (what org.json's getString yields
     * for a JSON null) hides the row's lblfgratis label and keeps the rate out of the second
     * total.
     */
    private String idrequest;

    /**
     * The four Doubles run lato, lono, latd, lond, so swapping arguments moves coordinates between
     * the two sets.
     */
    public Historial(String idHistorial, String fechaoHistorial, String lugaroHistorial, String fechadHistorial, String lugardHistorial, String calificHistorial, String nombreHistorial, String placaHistorial, Double latoHistorial, Double lonoHistorial, Double latdHistorial, Double londHistorial, Double valtotalHistorial, String idrequest) {
        this.idHistorial = idHistorial;
        this.fechaoHistorial = fechaoHistorial;
        this.lugaroHistorial = lugaroHistorial;
        this.fechadHistorial = fechadHistorial;
        this.lugardHistorial = lugardHistorial;
        this.calificHistorial = calificHistorial;
        this.nombreHistorial = nombreHistorial;
        this.placaHistorial = placaHistorial;
        this.latoHistorial = latoHistorial;
        this.lonoHistorial = lonoHistorial;
        this.latdHistorial = latdHistorial;
        this.londHistorial = londHistorial;
        this.valtotalHistorial = valtotalHistorial;

        this.idrequest = idrequest;
    }
    public Double getLatoHistorial() {
        return latoHistorial;
    }

    public Double getLonoHistorial() {
        return lonoHistorial;
    }

    public Double getLatdHistorial() {
        return latdHistorial;
    }

    public Double getLondHistorial() {
        return londHistorial;
    }


    public String getIdHistorial() {
        return idHistorial;
    }

    public String getFechaoHistorial() {
        return fechaoHistorial;
    }

    public String getLugaroHistorial() {
        return lugaroHistorial;
    }

    public String getFechadHistorial() {
        return fechadHistorial;
    }

    public String getLugardHistorial() {
        return lugardHistorial;
    }

    public String getCalificHistorial() {
        return calificHistorial;
    }

    public String getNombreHistorial() {
        return nombreHistorial;
    }

    public String getPlacaHistorial() {
        return placaHistorial;
    }

    public Double getValtotalHistorial() {
        return valtotalHistorial;
    }


    public String getidrequest() {
        return idrequest;
    }

    /**
     * Only the date, place, coordinate and idrequest fields have setters; the rest are fixed once
     * constructed.
     */
    public void setFechaoHistorial(String fechaoHistorial) {
        this.fechaoHistorial = fechaoHistorial;
    }
    public void setFechadHistorial(String fechadHistorial) {
        this.fechadHistorial = fechadHistorial;
    }

    public void setLugardHistorial(String lugardHistorial) {
        this.lugardHistorial = lugardHistorial;
    }
    public void setLugaroHistorial(String lugaroHistorial) {
        this.lugaroHistorial = lugaroHistorial;
    }


    public void setLatdHistorial(Double latdHistorial) {
        this.latdHistorial = latdHistorial;
    }
    public void setLondHistorial(Double londHistorial) {
        this.londHistorial = londHistorial;
    }


    public void setLatoHistorial(Double latoHistorial) {
        this.latoHistorial = latoHistorial;
    }
    public void setLonoHistorial(Double lonoHistorial) {
        this.lonoHistorial = lonoHistorial;
    }

    public void setidrequest(String idrequest) {
        this.idrequest = idrequest;
    }
}
