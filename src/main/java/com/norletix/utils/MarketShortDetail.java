/*
 * Holds the two values kept for each favourite market, its localita and tipologiaId, as stored in
 * the favourites map that GetDetail keys by market id.
 */
package com.norletix.utils;

public class MarketShortDetail {
    private String localita;
    private Integer tipologiaId;

    public MarketShortDetail(String localita, Integer tipologiaId) {
        this.localita = localita;
        this.tipologiaId = tipologiaId;
    }

    public String getLocalita() {
        return this.localita;
    }

    public void setLocalita(String localita) {
        this.localita = localita;
    }

    public Integer getTipologiaId() {
        return this.tipologiaId;
    }

    public void setTipologiaId(Integer tipologiaId) {
        this.tipologiaId = tipologiaId;
    }
}
