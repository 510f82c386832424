/*
 * Holds a tracking code and its description; both are set only by the constructor, which accepts
 * null, and no setter changes them afterwards.
 */
package com.dorbetix.SDASpedizioni;

/**
 * One recent search: a tracking code and its description, as Home lists them.
 */
public class SingoloPreferito {
	private String codice;
	private String descrizione;

	public SingoloPreferito(String codice, String descrizione) {
		this.codice = codice;
		this.descrizione = descrizione;
	}

	public String getCodice() {
		return codice;
	}

	public String getDescrizione() {
		return descrizione;
	}
}
