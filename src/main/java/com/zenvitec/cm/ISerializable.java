package com.zenvitec.cm;

/**
 * An object that writes itself to, or reads itself from, a {@link DataArchiver}.
 * The direction follows {@link DataArchiver#isStoring()}.
 */
public interface ISerializable {
	/**
	 * @return the number of bytes written when storing
	 */
	int serialize(DataArchiver ar);
}
