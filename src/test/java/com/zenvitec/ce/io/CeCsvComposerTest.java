package com.zenvitec.ce.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The school score list is saved as CSV through CeCsvComposer, which quotes the cells that hold a
 * separator, a quote or a line break.
 */
public class CeCsvComposerTest {

	@Test
	public void rowsAreWrittenWithQuotedCells() {
		final StringBuilder out = new StringBuilder();
		CeCsvComposer comp = new CeCsvComposer();
		comp.setHandler(new CeCsvComposer.CeCsvComposerHandler() {
			public void write(String chunk) {
				out.append(chunk);
			}
		});
		comp.setColumnSeparator(',');
		comp.setLineSeparator("\r\n");

		comp.startRow();
		comp.cell("name");
		comp.cell("score");
		comp.cell("comment");
		comp.endRow();
		comp.startRow();
		comp.cell("Sato, Hana");
		comp.cell("90");
		comp.cell("said \"good\"\nthen left");
		comp.endRow();
		comp.startRow();
		comp.cell("\"Quoted\" name");
		comp.cell("");
		comp.cell(",lead");
		comp.endRow();

		assertEquals("name,score,comment\r\n"
				+ "\"Sato, Hana\",90,\"said \"\"good\"\"\nthen left\"\r\n"
				+ "\"\"\"Quoted\"\" name\",,\",lead\"\r\n", out.toString());
	}
}
