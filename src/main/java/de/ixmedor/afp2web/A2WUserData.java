package de.ixmedor.afp2web;

/**
 * This class represents a named block of user data that the SDK
 * hands on with a document
 */
public class A2WUserData 
{
		/**
		 * Plain id/data pair. The data may be null, and the default writer skips such entries.
		 */
		private String sId = null;
		private byte[] baData = null;

		public A2WUserData(String id, byte[] data)
     {
     	this.sId = id;
     	this.baData = data;
     }

		public String getId()	{
			return this.sId;
		}

	  public byte[] getData() {
			return this.baData;
		}
}
