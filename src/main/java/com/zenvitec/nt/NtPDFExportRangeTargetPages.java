/*
 * Exports a fixed page list: it stores the pages in the shared context and then calls the page
 * callback once with that context.
 */
package com.zenvitec.nt;

public class NtPDFExportRangeTargetPages {
	public NtPDFExportRangeTargetPages(int[] pages, NtPDFExportTargetContext context) {
		_pages = pages;
        _context = context;
	}

	protected int[] _pages;
    protected NtPDFExportTargetContext _context;

	public int[] getPages() {
		return _pages;
	}


    public void exportEachPageInDocument(NtDocument doc, INtPDFExportPageProc exportPageProc) {
        _context.pages = _pages;
        
        exportPageProc.perform(_context);
    }
        
    public static interface INtPDFExportPageProc {
        public void perform(NtPDFExportTargetContext context);
    }
}
