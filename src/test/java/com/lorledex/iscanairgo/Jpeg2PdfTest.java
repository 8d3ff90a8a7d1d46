package com.lorledex.iscanairgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Jpeg2PdfTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void aJpegBecomesAOnePagePdf() throws Exception {
		byte[] jpeg = Host.sheet();
		File src = m_tmp.newFile("scan.jpg");
		Files.write(src.toPath(), jpeg);
		File dst = new File(m_tmp.getRoot(), "scan.pdf");

		Jpeg2Pdf jpg2pdf = new Jpeg2Pdf();
		jpg2pdf.Jpeg2Pdf_Init(src.getPath(), 400, 700, jpeg.length, dst.getPath());
		jpg2pdf.Jpeg2Pdf_Convert();

		byte[] pdf = Files.readAllBytes(dst.toPath());
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.0\n"));
		int part1End = text.indexOf("/F/DCT ID\n") + 10;
		assertArrayEquals(jpeg, Arrays.copyOfRange(pdf, part1End, part1End + jpeg.length));
		Matcher xref = Pattern.compile("(\\d{10}) 00000 n \n").matcher(text.substring(text.indexOf("xref\n")));
		for (int obj = 1; obj <= 4; obj++) {
			assertTrue(xref.find());
			assertTrue(text.startsWith(obj + " 0 obj\n", Integer.parseInt(xref.group(1))));
		}
	}
}
