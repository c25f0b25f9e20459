/*
 * One row of the converter table, pairing a document kind with optional outgoing and incoming
 * subconverter classes. register decides whether the row applies to the document kind and
 * direction being converted. If it does, it creates a fresh subconverter by reflection and hands
 * it to CvModelConverter under the subconverter's own key.
 */
package com.zenvitec.cv.xml;

import com.zenvitec.cm.CmException;
import com.zenvitec.cv.CvConvertType;
import com.zenvitec.cv.CvModelConverter;
import com.zenvitec.cv.ICvSubconverter;

/**
 * One row of the zipped XML converter table: the document kind it serves and its outgoing and
 * incoming subconverter classes (either may be null).
 */
public class CvZippedXmlConverterTable
{
	public CvZippedXmlConverterTable(CvZippedXMLKind kind,
			Class<? extends ICvSubconverter> outgoingClass,
			Class<? extends ICvSubconverter> incomingClass) {
		this.kind = kind;
		this.outgoingClass = outgoingClass;
		this.incomingClass = incomingClass;
	}

	/**
	 * Registers a new instance of this row's subconverter for the direction when the row serves
	 * the document kind: COMMON rows serve every kind, other rows only their own.
	 */
	public void register(CvModelConverter converter, CvZippedXMLKind docKind, CvConvertType convertTo) {
		// A row marked Part is skipped for a Hayabusadoc document, while a COMMON row continues
		// for any kind.
		if (kind != CvZippedXMLKind.COMMON && kind != docKind) {
			return;
		}
		// Any direction other than Outgoing takes the incoming class.
		Class<? extends ICvSubconverter> clazz = (convertTo == CvConvertType.Outgoing) ? outgoingClass : incomingClass;
		// A row without a class for this direction registers nothing and reports nothing.
		if (clazz == null) {
			return;
		}
		ICvSubconverter subconverter;
		try {
			// Each call creates a new instance, so the class needs a no-argument constructor that
			// can be reached. A private one makes newInstance throw.
			subconverter = clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Every reflection failure is rethrown as a CmException with code CV0020, keeping the
			// original exception as its cause.
			throw new CmException("CV0020", "cannot create subconverter " + clazz.getName(), e);
		}
		// The registration key comes from the new instance, not from the row, so two rows whose
		// subconverters return the same key are registered under one key.
		converter.registerSubconverter(subconverter, convertTo, subconverter.getKey());
	}

	public CvZippedXMLKind getKind() {
		return kind;
	}

	private final CvZippedXMLKind kind;
	private final Class<? extends ICvSubconverter> outgoingClass;
	private final Class<? extends ICvSubconverter> incomingClass;
}
