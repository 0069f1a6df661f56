/*
 * Holds one alert's id, name, date and distance as strings, all set once in the constructor and
 * only read afterwards; a distance of "0" is shown as blank in the alerts list.
 */
package com.gallerex.movipdriver.alertas;

public class Alertas {

    private String idAlertas;
    private String nombreAlertas;
    private String fechaAlertas;
    private String distanciaAlertas;

    public Alertas(String id, String nombre, String fecha, String distancia) {
        this.idAlertas = id;
        this.nombreAlertas = nombre;
        this.fechaAlertas = fecha;
        this.distanciaAlertas = distancia;
    }
    public String getIdAlertas(){ return idAlertas; }
    public String getNombreAlertas(){
        return nombreAlertas;
    }
    public String getFechaAlertas(){
        return fechaAlertas;
    }
    public String getDistanciaAlertas(){ return distanciaAlertas; }
}
