package de.ixmedor.afp2web;

/**
 * This class represents a general index object that will be 
 * recognized by the SDK
 */
public class A2WIndex 
{
		/**
		 * Plain name/value pair. Either part may be null, and the default writers print a null as
		 * "null".
		 */
		private String sName = null;
		private String sValue = null;

		protected A2WIndex() {
     	this.sName = null;
     	this.sValue = null;
     }

		public A2WIndex(String name, String value)
     {
     	this.sName = name;
     	this.sValue = value;
     }

   	public void setName(String name) {
     	this.sName = name;
     }

  	public void setValue(String value) {
     	this.sValue = value;
     }

		public String getName()	{
			return this.sName;
		}

	  public String getValue() {
			return this.sValue;
		}
}
