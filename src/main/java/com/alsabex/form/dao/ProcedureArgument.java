/*
 * Bundles an argument value with its direction (default IN) and java.sql.Types code (default
 * VARCHAR).
 */
package com.alsabex.form.dao;

public class ProcedureArgument {
	public class MODE{
		public final static int IN=1,OUT=2,INOUT=3;
	}
	public int mode=MODE.IN;	
	public int type=java.sql.Types.VARCHAR;	
	public Object arg;
}
