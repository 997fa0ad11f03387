/*
 * Operations a DaoCommand can dispatch on; MessageDao's execute handles only INSERTOrUPDATE,
 * DELETE and TRUNCAT.
 */
package com.wellalin.lezhi.db;

public enum DBCommandType {
	
	INSERT,
	DELETE,
	UPDATE,
	INSERTOrUPDATE,
	TRUNCAT,
	EXECUTE
}
