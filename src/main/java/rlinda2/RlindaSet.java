package rlinda2;

import java.util.ArrayList;

import pelvono.sm.SmOmap;

/**
 * A tuple template over RITdb rows: each entry a RITdb name; a value of ? asks for that name's value,
 * any other value must match; with none asked, the matching rows of the first entry. Quotes in names and
 * values are doubled, as SQL quoting asks.
 */
public class RlindaSet {
	private ArrayList<String[]> _terms = new ArrayList<String[]>();

	/**
	 * Terms keep the order forEach gives them, so the first entry becomes n0, the row every join
	 * keys on; a value that is not a String throws ClassCastException.
	 */
	public static RlindaSet parse(SmOmap omap) {
		RlindaSet set = new RlindaSet();
		omap.forEach((name, value) -> set._terms.add(new String[] {name, (String)value}));
		return(set);
	}

	/**
	 * For PART_TYPE=? and SBIN=1 this gives SELECT n0.value AS "PART_TYPE" FROM ritdb1 n0 JOIN
	 * ritdb1 n1 ON n1.entityID = n0.entityID, with n1.value = '1' in the WHERE.
	 */
	public String toSql() {
		StringBuilder select = new StringBuilder();
		StringBuilder from = new StringBuilder(" FROM ritdb1 n0");
		StringBuilder where = new StringBuilder(" WHERE ");
		for(int i = 0; i < _terms.size(); i++) {
			String n = "n" + i;
			String name = _terms.get(i)[0].replace("'", "''");
			String value = _terms.get(i)[1].replace("'", "''");
			if(i > 0) {
				// Every term joins on n0's entityID, so all terms must hold for the same entity.
				from.append(" JOIN ritdb1 " + n + " ON " + n + ".entityID = n0.entityID");
				where.append(" AND ");
			}
			where.append(n + ".name = '" + name + "'");
			// The column alias uses the raw name with double quotes doubled, not the SQL-quoted
			// one.
			if(value.equals("?")) select.append((select.length() == 0) ? "SELECT " : ", ").append(n + ".value AS \"" + _terms.get(i)[0].replace("\"", "\"\"") + "\"");
			else where.append(" AND " + n + ".value = '" + value + "'");
		}
		if(select.length() == 0) select.append("SELECT n0.*");
		return(select.append(from).append(where).toString());
	}
}
