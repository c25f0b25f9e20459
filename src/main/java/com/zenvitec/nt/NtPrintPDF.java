package com.zenvitec.nt;

import android.content.Context;

import com.zenvitec.cm.CmUtils;

import java.io.File;

/**
 * 印刷機能クラス
 */
public final class NtPrintPDF
{
	//--------------------------------------------------------
	// Constant
	//--------------------------------------------------------
	public static final int CURRENT_PAGE = -1;

	//--------------------------------------------------------
	// Methods
	//--------------------------------------------------------
	// 印刷可能かどうかを返します。
	public static boolean canPrint()
	{
		// Printing needs API level 19 (Android 4.4) or later.
		if(CmUtils.checkOsVersion(19))
		{
			return true;
		}
		// 4.4未満のOSでは、印刷できません
		return false;		
	}
	
	/**
	 * 印刷を実行します。
	 * ファイルを指定した場合は、その内容が印刷されます。
	 * @param file
	 */
	public static void print(Context context, File file)
	{
		// Every print and export call goes to NtPrintPDF_19, so callers should check canPrint()
		// before calling these methods.
		NtPrintPDF_19.print(context, file);
	}
	/**
	 * 印刷可能なPDFを生成し、印刷を実行します。
	 * @param nt
	 */
	public static void print(Context context, NtDocument nt)
	{
		NtPrintPDF_19.print(context, nt);
	}
	
	/**
	 * 印刷可能なPDFを生成します。
	 * @param doc ノートデータ
	 * @param outputPath 保存先フォルダ
	 * @param targetPages 対象ページ範囲
	 * @param outputFileNamePrefix PDFファイル名接頭辞
	 * @return 作成されたファイル。作成できなかった場合にはnull。
	 */
	public static File export2(NtDocument doc, File outputPath, NtPDFExportRangeTargetPages targetPages, final String outputFileNamePrefix)
	{
		// The export overloads differ only in how pages are chosen: a range object here, or
		// explicit page indexes in the overload below. Both return null on failure.
		return NtPrintPDF_19.export2( doc, outputPath, targetPages, outputFileNamePrefix);
	}
	
	/**
	 * 印刷可能なPDFを生成します。
	 * @param doc ノートデータ
	 * @param outputPath 保存先フォルダ
	 * @param pageIndexArray 対象ページIndex
	 * @param outputFileNamePrefix PDFファイル名接頭辞
	 * @return 作成されたファイル。作成できなかった場合にはnull。
	 */
	public static File export2(NtDocument doc, File outputPath, int[] pageIndexArray, final String outputFileNamePrefix)
	{
		return NtPrintPDF_19.export2( doc, outputPath, pageIndexArray, outputFileNamePrefix);
	}

}
