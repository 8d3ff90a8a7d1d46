/*
 * Plain JUnit test of Jpeg2Pdf, with no Robolectric. It gives Jpeg2Pdf_Init the JPEG's path,
 * width, height, size and the PDF path; Jpeg2Pdf_Convert must return 1 and write a one-page PDF.
 * The test then checks the PDF's byte layout: the embedded JPEG, the header fields, the stream
 * length and every xref offset. Finally it checks that -1 is returned when the PDF cannot be
 * created.
 */
package com.lorledex.iscanairgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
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
		// 400 and 700 are the sheet's real width and height, as drawn by Host.sheet.
		jpg2pdf.Jpeg2Pdf_Init(src.getPath(), 400, 700, jpeg.length, dst.getPath());
		assertEquals(1, jpg2pdf.Jpeg2Pdf_Convert());

		byte[] pdf = Files.readAllBytes(dst.toPath());
		// ISO-8859-1 maps each byte to one char, so string indices equal byte offsets into pdf.
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.0\n%MTSW\n%"));
		// 10 is the length of "/F/DCT ID\n"; the JPEG's raw bytes start right after it.
		int part1End = text.indexOf("/F/DCT ID\n") + 10;
		assertArrayEquals(jpeg, Arrays.copyOfRange(pdf, part1End, part1End + jpeg.length));
		// %MTSW is followed by the JPEG's offset and its size.
		assertEquals(part1End, ByteBuffer.wrap(pdf, 16, 4).getInt());
		// ByteBuffer reads big-endian. Offset 16 is just past "%PDF-1.0\n%MTSW\n%", which is 9 + 6
		// + 1 bytes, and the size follows at 22.
		assertEquals(jpeg.length, ByteBuffer.wrap(pdf, 22, 4).getInt());
		// /Length counts from after "stream\n" to "endstream", the newline after the JPEG included.
		Matcher stream = Pattern.compile("<</Length (\\d+)>>\nstream\n").matcher(text);
		assertTrue(stream.find());
		assertTrue(text.startsWith("\nEI\nQ\nendstream\n", part1End + jpeg.length));
		// /Length L must place "endstream\n" exactly L bytes after "stream\n". L therefore counts
		// the image header, the JPEG, and the "\nEI\nQ\n" after it.
		assertEquals(text.indexOf("endstream\n"), stream.end() + Integer.parseInt(stream.group(1)));
		// The xref table, its size and the trailer's count entries 0 to 4.
		String trailer = text.substring(text.indexOf("xref\n"));
		// "0 5" covers objects 0 to 4, where entry 0 is the list's head of free entries.
		assertTrue(trailer.startsWith("xref\n0 5\n0000000000 65535 f \n"));
		assertTrue(trailer.contains("trailer\n<</Size 5/Root 1 0 R>>\n"));
		Matcher xref = Pattern.compile("(\\d{10}) 00000 n \n").matcher(trailer);
		for (int obj = 1; obj <= 4; obj++) {
			assertTrue(xref.find());
			// Each 10-digit offset must land exactly on its "N 0 obj" line.
			assertTrue(text.startsWith(obj + " 0 obj\n", Integer.parseInt(xref.group(1))));
		}

		// A PDF that cannot be made is reported.
		jpg2pdf.Jpeg2Pdf_Init(src.getPath(), 400, 700, jpeg.length, new File(dst, "scan.pdf").getPath());
		assertEquals(-1, jpg2pdf.Jpeg2Pdf_Convert());
	}
}
