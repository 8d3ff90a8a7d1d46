/*
 * Stand-in for the Wi-Fi sheet scanner, a device that is not rebuilt here. It listens on port 23
 * of this machine and answers one connection at a time the way Spicall and SpiIS expect: it
 * presses ScanGo for a connection that sends no command within COMMAND_WAIT_MS, sends a picture's
 * preview rows and then the picture's JPEG file itself, and answers the calibrate command from the
 * device state it was started with (ready by default).
 *
 * java stubs/ScannerStandIn.java [sheet.jpg] [--state ready|busy|battlow|poweroff]
 *
 * Without a picture it has no sheet and answers a scan with "nodatasend".
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class ScannerStandIn {

	public static final int PORT = 23;
	private static final int COMMAND_WAIT_MS = 1000;
	private static final int PREVIEW_WIDTH = 640;
	private static final int PREVIEW_MAX_ROWS = 1199;
	private static final int BLOCK_ROWS = 20;
	private static final int BLOCK_PAUSE_MS = 100;
	private static final int PACKET_PAUSE_MS = 2000;

	private final byte[] m_jpeg;
	private final String m_state;

	public ScannerStandIn(byte[] jpeg, String state) {
		m_jpeg = jpeg;
		m_state = state;
	}

	public static void main(String[] args) throws IOException {
		byte[] jpeg = null;
		String state = "ready";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--state")) {
				state = args[++i];
			} else {
				jpeg = Files.readAllBytes(Paths.get(args[i]));
			}
		}
		System.out.println("scanner stand-in on port " + PORT + ", " + state + (jpeg == null ? ", no sheet" : ", sheet of " + jpeg.length + " bytes"));
		new ScannerStandIn(jpeg, state).serve(new ServerSocket(PORT));
	}

	/** Answers connections until the server socket is closed. */
	public void serve(ServerSocket server) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (IOException e) {
				// the connection or the server socket was closed
			}
		}
	}

	private void answer(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		byte[] cmd = new byte[4];
		socket.setSoTimeout(COMMAND_WAIT_MS);
		try {
			if (!readCommand(in, cmd)) {
				return; // a connect test: closed without a command
			}
		} catch (SocketTimeoutException e) {
			send(out, "scango".getBytes());
			socket.setSoTimeout(0);
			if (!readCommand(in, cmd)) {
				return;
			}
		}
		socket.setSoTimeout(0);
		do {
			int command = ((cmd[0] & 0xFF) << 24) | ((cmd[1] & 0xFF) << 16) | ((cmd[2] & 0xFF) << 8) | (cmd[3] & 0xFF);
			switch (command) {
			case 0x40403030: // @@00, the preview
				if (m_jpeg == null) {
					send(out, "nodatasend".getBytes());
					return;
				}
				sendPreview(out);
				break;
			case 0x00D000C0: // the JPEG's size
				byte[] size = "jpegsize....".getBytes();
				for (int i = 0; i < 4; i++) {
					size[8 + i] = (byte) (m_jpeg.length >> (8 * i));
				}
				send(out, size);
				break;
			case 0x00F000E0: // the JPEG's bytes
				send(out, m_jpeg);
				break;
			case 0x00B000A0: // calibrate
				calibrate(out);
				break;
			default:
				break;
			}
		} while (readCommand(in, cmd));
	}

	/** Busy or battery low answer at once; else "calgo", and "calibrate" or "poweroff" when done. */
	private void calibrate(OutputStream out) throws IOException {
		if (m_state.equals("busy")) {
			send(out, "devbusy".getBytes());
		} else if (m_state.equals("battlow")) {
			send(out, "battlow".getBytes());
		} else {
			send(out, "calgo".getBytes());
			pause(PACKET_PAUSE_MS);
			send(out, (m_state.equals("poweroff") ? "poweroff" : "calibrate").getBytes());
		}
	}

	/** Rows of 640 RGB pixels, a block of 20 rows at a time, then "previewend" and one byte alone. */
	private void sendPreview(OutputStream out) throws IOException {
		BufferedImage sheet = ImageIO.read(new ByteArrayInputStream(m_jpeg));
		int rows = Math.min(PREVIEW_MAX_ROWS, sheet.getHeight() * PREVIEW_WIDTH / sheet.getWidth());
		byte[] block = new byte[PREVIEW_WIDTH * 3 * BLOCK_ROWS];
		int n = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < PREVIEW_WIDTH; x++) {
				int rgb = sheet.getRGB(x * sheet.getWidth() / PREVIEW_WIDTH, y * sheet.getHeight() / rows);
				block[n++] = (byte) (rgb >> 16);
				block[n++] = (byte) (rgb >> 8);
				block[n++] = (byte) rgb;
			}
			if (n == block.length || y == rows - 1) {
				out.write(block, 0, n);
				out.flush();
				n = 0;
				pause(BLOCK_PAUSE_MS);
			}
		}
		pause(PACKET_PAUSE_MS);
		send(out, "previewend\0".getBytes());
	}

	/** Reads one 4-byte command; false at the end of the connection. */
	private static boolean readCommand(InputStream in, byte[] cmd) throws IOException {
		for (int n = 0; n < cmd.length; ) {
			int r = in.read(cmd, n, cmd.length - n);
			if (r < 0) {
				return false;
			}
			n += r;
		}
		return true;
	}

	private static void send(OutputStream out, byte[] packet) throws IOException {
		out.write(packet);
		out.flush();
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
