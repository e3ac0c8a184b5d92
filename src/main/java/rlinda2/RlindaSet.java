package rlinda2;

import java.util.ArrayList;

import pelvono.sm.SmOmap;

/**
 * A tuple template over RITdb rows: each entry a RITdb name; a value of ? asks for that name's value,
 * any other value must match.
 */
public class RlindaSet {
	private ArrayList<String[]> _terms = new ArrayList<String[]>();

	public static RlindaSet parse(SmOmap omap) {
		RlindaSet set = new RlindaSet();
		omap.forEach((name, value) -> set._terms.add(new String[] {name, (String)value}));
		return(set);
	}

	public String toSql() {
		StringBuilder select = new StringBuilder();
		StringBuilder from = new StringBuilder(" FROM ritdb1 n0");
		StringBuilder where = new StringBuilder(" WHERE ");
		for(int i = 0; i < _terms.size(); i++) {
			String n = "n" + i;
			String name = _terms.get(i)[0];
			String value = _terms.get(i)[1];
			if(i > 0) {
				from.append(" JOIN ritdb1 " + n + " ON " + n + ".entityID = n0.entityID");
				where.append(" AND ");
			}
			where.append(n + ".name = '" + name + "'");
			if(value.equals("?")) select.append((select.length() == 0) ? "SELECT " : ", ").append(n + ".value AS \"" + name + "\"");
			else where.append(" AND " + n + ".value = '" + value + "'");
		}
		return(select.append(from).append(where).toString());
	}
}
