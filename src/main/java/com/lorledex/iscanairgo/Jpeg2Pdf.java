/*
 * Wraps one JPEG file, byte for byte, into a one-page PDF that draws it as an inline DCT image
 * stretched to fill the page. Jpeg2Pdf_Init must run first to set the source path, pixel size,
 * byte count and destination. Jpeg2Pdf_Convert then has GetPDFData build three char buffers around
 * the JPEG and writes part 1, the JPEG bytes, part 2 and part 3 in that order. GetPDFData works
 * out each object's byte position from the buffer sizes and the JPEG length, so the
 * cross-reference table and startxref point into the finished file. All of this state lives in
 * fields, so calls on one instance must not overlap.
 */
package com.lorledex.iscanairgo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

	public class Jpeg2Pdf {
	    private static final String	TAG = "Jpeg2Pdf";

	    /**
	     * Counts of valid chars in m_PDFpart1, m_PDFpart2 and m_PDFpart3, reset and refilled by
	     * each GetPDFData run; only that many chars of each buffer are written.
	     */
	    private int m_nPDFpart1Size, m_nPDFpart2Size, m_nPDFpart3Size;
	    /**
	     * Pixel size of the JPEG. It is used as the inline image W and H, and, read as hundredths,
	     * as the page size in points, so 2480 wide gives a 24.80-point page.
	     */
	    private int m_nSrcW, m_nSrcH;

	    /**
	     * Fixed capacities. Part 1 holds everything before the JPEG, part 2 what follows it up to
	     * endobj, and part 3 obj1, obj4, xref and trailer.
	     */
	    private char[] m_PDFpart1 = new char[1024];
	    private char[] m_PDFpart2 = new char[256];
	    private char[] m_PDFpart3 = new char[1024];

	    private char[] m_obj1_buf = new char[256];
	    private char[] m_obj2_buf = new char[256];
	    private char[] m_obj3_buf = new char[256];
	    private char[] m_obj4_buf = new char[256];
	    private String m_obj4_string = null;
	    private char[] m_obj5_buf = new char[256];

	    /**
	     * Byte positions of each object in the output file, as written into the xref table.
	     */
	    private int m_obj1_offset, m_obj2_offset, m_obj3_offset, m_obj4_offset, m_obj5_offset;
	    private int m_obj1_size, m_obj2_size, m_obj3_size, m_obj4_size, m_obj5_size;

	    private String m_obj3_line0 = null;
	    private String m_obj3_line1 = null;
	    private String m_obj3_line2 = null;
	    private String m_obj3_line3 = null;
	    private String m_obj3_line4 = null;
	    private String m_obj3_line5 = null;
	    private String m_obj3_line6 = null;
	    private String m_obj3_line7 = null;
	    private String m_obj3_line8 = null;
	    private String m_obj3_line9 = null;

	    private String m_strSrc = null;
	    private String m_strDst = null;
	    private OutputStream m_writer = null;
	    private File m_fileSrc = null, m_fileDst = null;
	    /**
	     * Must equal the JPEG file's real length: it sizes the read buffer, the stream /Length and
	     * every offset after the image. A shorter file makes readFully fail with -1, and bytes
	     * beyond this count are never read.
	     */
	    private long m_lSrcSize = 0;

	    private char LF = 0x0a;
	    /**
	     * Fixed-width leading lines: a 9-char version header and three 6-char comment lines, each
	     * starting with % and ending in LF.
	     */
	    private char[] m_szHeader = new char[9];
	    private char[] m_szCmd1 = new char[6];
	    private char[] m_szCmd2 = new char[6];
	    private char[] m_szCmd3 = new char[6];
	    
	    public Jpeg2Pdf() {
	    	m_szHeader[0] = '%';
	    	m_szHeader[1] = 'P';
	    	m_szHeader[2] = 'D';
	    	m_szHeader[3] = 'F';
	    	m_szHeader[4] = '-';
	    	m_szHeader[5] = '1';
	    	m_szHeader[6] = '.';
	    	m_szHeader[7] = '0';
	    	m_szHeader[8] = LF;
	    	
	    	m_szCmd1[0] = '%';
	    	m_szCmd1[1] = 'M';
	    	m_szCmd1[2] = 'T';
	    	m_szCmd1[3] = 'S';
	    	m_szCmd1[4] = 'W';
	    	m_szCmd1[5] = LF;
	    	
	    	// Chars 1 to 4 of this line and of m_szCmd3 stay zero until GetPDFData stores the JPEG
	    	// offset and size there.
	    	m_szCmd2[0] = '%';
	    	m_szCmd2[5] = LF;
	    	
	    	m_szCmd3[0] = '%';
	    	m_szCmd3[5] = LF;
	    }
	    
	    /**
	     * Only stores the values and builds File objects; nothing is opened or checked until
	     * Jpeg2Pdf_Convert.
	     */
	    public void Jpeg2Pdf_Init (String strSrc, int nSrcW, int nSrcH, long lJpegSize, String strDst) {
	        m_strSrc = strSrc;
	        m_nSrcW = nSrcW;
	        m_nSrcH = nSrcH;
	        m_lSrcSize = lJpegSize;
	        m_strDst = strDst;

	        m_fileSrc = new File(m_strSrc);
	        m_fileDst = new File(m_strDst);
	    }

	    /**
	     * GetPDFData fills the buffers and offsets. The file is opened only after that. Returns 1,
	     * or the first error: -1 if the JPEG or the PDF cannot be opened or read, -2 on a write,
	     * -3 on the close.
	     */
	    public int Jpeg2Pdf_Convert () {
	        // Buffers and offsets depend only on the Init values, so they are built before any
	        // file is touched.
	        GetPDFData ();

	        // If the destination cannot be opened, nError is -1 and every write below is skipped,
	        // though the JPEG is still read.
	        int nError = Jpeg2Pdf_CreateWriteFile (m_fileDst);

	        byte[] jpeg = new byte[(int)m_lSrcSize];
	        try (DataInputStream reader = new DataInputStream (new FileInputStream (m_fileSrc))) {
	            reader.readFully (jpeg);
	        } catch (IOException e) {
	            nError = -1;
	        }
	        // Each step runs only while all earlier ones returned 1, so the first failure code is
	        // the one kept.
	        if (nError == 1) nError = Jpeg2Pdf_WriteFile (m_PDFpart1, m_nPDFpart1Size);
	        if (nError == 1) nError = Jpeg2Pdf_WriteFile (jpeg, jpeg.length);
	        if (nError == 1) nError = Jpeg2Pdf_WriteFile (m_PDFpart2, m_nPDFpart2Size);
	        if (nError == 1) nError = Jpeg2Pdf_WriteFile (m_PDFpart3, m_nPDFpart3Size);

	        // Close runs even after a failure. Because writes go through a buffered stream, a disk
	        // error may only appear here, as -3.
	        int nCloseError = Jpeg2Pdf_CloseWriteFile ();
	        return (nError == 1) ? nCloseError : nError;
	    }

	    /**
	     * Builds obj1 (catalog), obj2 (page tree) and obj4 (page) into their own buffers, then the
	     * obj3 content stream as separate lines. It then lays out part 1 as header, marker lines,
	     * obj2 and obj3 up to the inline image header; part 2 as the image trailer and end of
	     * obj3; and part 3 as obj1, obj4, xref and trailer. Objects therefore sit in file order 2,
	     * 3, 1, 4.
	     */
	    private void GetPDFData () {
	        m_obj1_size = 0;
	        m_obj1_size += AddStringLine(m_obj1_buf, m_obj1_size, "1 0 obj\n");
	        m_obj1_size += AddStringLine(m_obj1_buf, m_obj1_size, "<</Type/Catalog/OpenAction[4 0 R /FitH]/PageMode/UseNone/Pages 2 0 R>>\n");
	        m_obj1_size += AddStringLine(m_obj1_buf, m_obj1_size, "endobj\n");


	        m_obj2_size = 0;
	        m_obj2_size += AddStringLine(m_obj2_buf, m_obj2_size, "2 0 obj\n");
	        m_obj2_size += AddStringLine(m_obj2_buf, m_obj2_size, "<</Type/Pages/Kids[4 0 R]/Count 1>>\n");
	        m_obj2_size += AddStringLine(m_obj2_buf, m_obj2_size, "endobj\n");

	        m_obj4_size = 0;
	        m_obj4_size += AddStringLine(m_obj4_buf, m_obj4_size, "4 0 obj\n");

	        // Page width and height print as hundredths with two decimals: a 2480 by 3508 image
	        // gives MediaBox[0 0 24.80 35.08], and CropBox matches.
	        m_obj4_string = String.format (
	            "<</Rotate 000/Type/Page/MediaBox[0 0 %d.%02d %d.%02d]" +
	            "/CropBox[0 0 %d.%02d %d.%02d]/" +
	            "Parent 2 0 R/Resources<</ProcSet[/PDF/ImageC]>>/Contents 3 0 R>>\n",
	            m_nSrcW/100, m_nSrcW%100, m_nSrcH/100, m_nSrcH%100, m_nSrcW/100, m_nSrcW%100, m_nSrcH/100, m_nSrcH%100);

	        m_obj4_size += AddStringLine(m_obj4_buf, m_obj4_size, m_obj4_string);

	        m_obj4_size += AddStringLine(m_obj4_buf, m_obj4_size, "endobj\n");


	        m_obj3_line0 = "3 0 obj\n";
	        

	        m_obj3_line2 = "stream\n";
	        m_obj3_line3 = "q\n";
	        // The cm matrix scales the image's unit square to the full page size, e.g. "24.80 0 0
	        // 35.08 0 0 cm".
	        m_obj3_line4 = String.format ("%d.%02d 0 0 %d.%02d 0 0 cm\n",
	                                        m_nSrcW/100, m_nSrcW%100, m_nSrcH/100, m_nSrcH%100);
	        // Declares the image as DeviceRGB, 8 bits per component and DCT-encoded, so the JPEG
	        // bytes follow ID unchanged.
	        m_obj3_line5 = String.format ("BI/W %d/H %d/CS/DeviceRGB/BPC 8/F/DCT ID\n", m_nSrcW, m_nSrcH);
	        m_obj3_line6 = "EI\n";
	        m_obj3_line7 = "Q\n";

	        m_obj3_line8 = "endstream\n";
	        m_obj3_line9 = "endobj\n";
	        
	        // The /Length value counts q, the cm matrix, the BI header, the JPEG bytes and the
	        // newline after them, EI and Q.
	        int nImg1StreamSize =
	        		m_obj3_line3.length()+
	        		m_obj3_line4.length()+
	        		m_obj3_line5.length()+
	                 (int)m_lSrcSize+1+
	                 m_obj3_line6.length()+
	                 m_obj3_line7.length();

	        // For a 2480 by 3508 image of 1000 bytes: 2 (q) + 23 (cm) + 45 (BI) + 1000 + 1 + 3
	        // (EI) + 2 (Q) gives /Length 1076.
	        m_obj3_line1 = String.format ("<</Length %d>>\n", nImg1StreamSize);
	        
	        int nJpeg1Size = (int)m_lSrcSize;
	        // Position in the file where the JPEG bytes begin. It is taken from the header, the
	        // three % lines, obj2 and the obj3 lines up to and including the BI header.
	        int nJpeg1Offset = m_szHeader.length+m_szCmd1.length+m_szCmd2.length+m_szCmd3.length+m_obj2_size
	        				+ m_obj3_line0.length()+m_obj3_line1.length()+
	        					m_obj3_line2.length()+m_obj3_line3.length()+
	        					m_obj3_line4.length()+m_obj3_line5.length();

	        
	        // Each char gets one byte of the value, most significant first. Jpeg2Pdf_WriteFile
	        // masks every char to its low byte, so an offset of 300 is written as 00 00 01 2C.
	        m_szCmd2[1] = (char) (nJpeg1Offset>>24);
        	m_szCmd2[2] = (char) (nJpeg1Offset>>16);
        	m_szCmd2[3] = (char) (nJpeg1Offset>>8);
        	m_szCmd2[4] = (char) (nJpeg1Offset&0xFF);
        	m_szCmd3[1] = (char) (nJpeg1Size>>24);
        	m_szCmd3[2] = (char) (nJpeg1Size>>16);
        	m_szCmd3[3] = (char) (nJpeg1Size>>8);
        	m_szCmd3[4] = (char) (nJpeg1Size&0xFF);
	        
	        m_nPDFpart1Size = 0;
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, String.valueOf (m_szHeader));
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, String.valueOf (m_szCmd1));
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, String.valueOf (m_szCmd2));
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, String.valueOf (m_szCmd3));

	        // obj2 always starts right after the 27 chars of header and marker lines.
	        m_obj2_offset = m_nPDFpart1Size;
	        for (int i=0; i<m_obj2_size; i++)
	            m_PDFpart1[m_nPDFpart1Size+i] = m_obj2_buf[i];
	        m_nPDFpart1Size += m_obj2_size;

	        m_obj3_offset = m_nPDFpart1Size;
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, m_obj3_line0);
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, m_obj3_line1);
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, m_obj3_line2);
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, m_obj3_line3);
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, m_obj3_line4);
	        m_nPDFpart1Size += AddStringLine(m_PDFpart1, m_nPDFpart1Size, m_obj3_line5);


	        m_nPDFpart2Size = 0;
	        // This newline closes the image data and is the +1 counted in /Length.
	        m_nPDFpart2Size += AddStringLine(m_PDFpart2, m_nPDFpart2Size, "\n");
	        m_nPDFpart2Size += AddStringLine(m_PDFpart2, m_nPDFpart2Size, m_obj3_line6);
	        m_nPDFpart2Size += AddStringLine(m_PDFpart2, m_nPDFpart2Size, m_obj3_line7);

	        m_nPDFpart2Size += AddStringLine(m_PDFpart2, m_nPDFpart2Size, m_obj3_line8);
	        m_nPDFpart2Size += AddStringLine(m_PDFpart2, m_nPDFpart2Size, m_obj3_line9);


	        m_nPDFpart3Size = 0;

	        // m_nPDFpart3Size is still 0 here, so obj1 starts right after part 1, the JPEG and
	        // part 2.
	        m_obj1_offset = m_nPDFpart1Size+(int)(m_lSrcSize)+m_nPDFpart2Size+m_nPDFpart3Size;
	        for (int i=0; i<m_obj1_size; i++)
	            m_PDFpart3[m_nPDFpart3Size+i] = m_obj1_buf[i];
	        m_nPDFpart3Size += m_obj1_size;

	        m_obj4_offset = m_nPDFpart1Size+(int)(m_lSrcSize)+m_nPDFpart2Size+m_nPDFpart3Size;
	        for (int i=0; i<m_obj4_size; i++)
	            m_PDFpart3[m_nPDFpart3Size+i] = m_obj4_buf[i];
	        m_nPDFpart3Size += m_obj4_size;

	        // Byte position of the "xref" keyword, later printed after startxref.
	        int xref_offset = m_nPDFpart1Size+(int)(m_lSrcSize)+m_nPDFpart2Size+m_nPDFpart3Size;

	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, "xref\n");
	        // Five entries: the free object 0 and objects 1 to 4, listed by number even though the
	        // file holds them as 2, 3, 1, 4.
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, "0 5\n");
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, "0000000000 65535 f \n");

	        String tempbuffer; 
	        // Each entry is exactly 20 chars: a 10-digit zero-padded offset, a 5-digit generation,
	        // n, a space and LF.
	        tempbuffer = String.format("%010d 00000 n \n", m_obj1_offset);
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, tempbuffer);

	        tempbuffer = String.format("%010d 00000 n \n", m_obj2_offset);
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, tempbuffer);

	        tempbuffer = String.format("%010d 00000 n \n", m_obj3_offset);
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, tempbuffer);

	        tempbuffer = String.format("%010d 00000 n \n", m_obj4_offset);
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, tempbuffer);

	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, "trailer\n");
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, "<</Size 5/Root 1 0 R>>\n");
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, "startxref\n");
	        tempbuffer = String.format("%d\n", xref_offset);
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, tempbuffer);
	        m_nPDFpart3Size += AddStringLine(m_PDFpart3, m_nPDFpart3Size, "%EOF\n");
	    }

	    /**
	     * Copies string into buf starting at pos and returns the count copied, which the callers
	     * add to pos. It throws ArrayIndexOutOfBoundsException if the string runs past the fixed
	     * 256- or 1024-char buffer.
	     */
	    private int AddStringLine(char[] buf, int pos, String string) {
	        int len = string.length();
	        for (int i=pos; i<pos+len; i++)
	            buf[i] = string.charAt(i-pos);

	        return len;
	    }

	    private int AddStringLine(byte[] buf, int pos, String string) {
	        int len = string.length();
	        for (int i=pos; i<pos+len; i++)
	            buf[i] = (byte) string.indexOf(i-pos);
	        pos += len;

	        return pos;
	    }

	    /**
	     * Opening the FileOutputStream creates or truncates the destination. Only
	     * FileNotFoundException is caught, giving -1.
	     */
	    private int Jpeg2Pdf_CreateWriteFile (File file) {
	        int nError = 1;

	        try {
	            m_writer = new BufferedOutputStream (new FileOutputStream(file));
	        } catch (FileNotFoundException e) {
	            nError = -1;
	        } 

	        return nError;
	    }

	    /**
	     * Narrows each char to its low byte, which suits the ASCII text and the binary marker
	     * chars. Num2Write must not exceed the buffer length.
	     */
	    private int Jpeg2Pdf_WriteFile (char[] buffer, int Num2Write) {
	        int nError = 1;

	        byte[] buf = new byte[Num2Write];

	        for (int i=0; i<Num2Write; i++)
	            buf[i] = (byte) (buffer[i]&0xFF);

	        try {
	             m_writer.write (buf, 0, Num2Write);
	            } catch (IOException e) {
	        		nError = -2;
	            }

	        return nError;
	    }

	    /**
	     * Writes the JPEG bytes as read, with no conversion.
	     */
	    private int Jpeg2Pdf_WriteFile (byte[] buffer, int Num2Write) {
	        int nError = 1;

	        try {
	            m_writer.write (buffer, 0, Num2Write);
	            } catch (IOException e) {
		        	nError = -2;
	            }

	        return nError;
	    }

	    /**
	     * Returns 1 when there is no open stream. Clearing m_writer makes a second call do
	     * nothing.
	     */
	    private int Jpeg2Pdf_CloseWriteFile () {
	        int nError = 1;
	        
	        try {
	            if (null!=m_writer) {
	                m_writer.close ();
	                m_writer = null;
	            }
	        } catch (IOException e) {
	        	nError = -3;
	        }

	        return nError;
	    }
	}
