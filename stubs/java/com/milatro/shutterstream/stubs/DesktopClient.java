package com.milatro.shutterstream.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Desktop client stand-in (a host program, so a plain stand-in): connects to the app's server on
 * port 51852, sends the commands given on its command line in order, each command id followed by
 * its ints (little-endian, as SSServerSocket reads them), prints each answer decoded and saves each
 * JPEG it receives to a file (frame-N.jpg, capture-N.jpg). Run it inside the Wi-Fi stand-in:
 *   WIFI_NETNS=shutterstream stubs/wifi/bin/java stubs/java/com/milatro/shutterstream/stubs/DesktopClient.java \
 *       10.51.0.2 1 3 4 5 2 6 1002 7 1002 400 8 1 9 25 0x1001
 * Commands: 0 stop frames, 1 preview size, 2 start compressing, 3 frame, 4 start capturing,
 * 5 capture, 6 ID supported parameters, 7 ID VALUE change parameter, 8 MODE focus (1 off, 8 auto),
 * 9 STEP drive lens, 0x1001 goodbye. 0, 7, 8 and 9 have no answer.
 */
public class DesktopClient implements Closeable {

	public static final int PORT = 51852;
	private static final long ANSWER_TIMEOUT_MS = 20_000;

	private final Socket socket;
	private final DataInputStream input;
	private final OutputStream output;
	private int jpegsSaved;
	/** Runs while an answer is awaited; a test sets it to let the app's main looper work. */
	public Runnable whileWaiting = () -> {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	};
	/** The last JPEG received, or null. */
	public byte[] lastJpeg;

	public DesktopClient(String address) throws IOException, InterruptedException {
		Socket connected = null;
		for (int attempt = 0; null == connected; attempt++) {
			try {
				connected = new Socket(address, PORT);
			} catch (ConnectException e) {
				if (attempt == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		socket = connected;
		input = new DataInputStream(socket.getInputStream());
		output = socket.getOutputStream();
	}

	/** Number of ints that follow a command id. */
	public static int argumentCount(int command) {
		return 6 == command || 8 == command || 9 == command ? 1 : 7 == command ? 2 : 0;
	}

	/** Sends ints, little-endian, and reads nothing. */
	public void send(int... ints) throws IOException {
		ByteBuffer message = ByteBuffer.allocate(4 * ints.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : ints)
			message.putInt(value);
		output.write(message.array());
		output.flush();
	}

	/** Sends one command with its ints and returns its answer, decoded. */
	public String command(int command, int... arguments) throws IOException {
		send(command);
		send(arguments);
		switch (command) {
		case 1:
			return "preview size " + readInt() + "x" + readInt();
		case 2:
			return "AE mode " + aeMode(readInt());
		case 3: {
			String answer = "";
			byte[] block = readBlock();
			if (8 == block.length && 1001 == little(block).getInt()) {
				answer = "AE mode changed to " + aeMode(little(block).getInt(4)) + "; ";
				block = readBlock();
			}
			return answer + "frame " + saveJpeg("frame", block);
		}
		case 4:
			return new String(readBytes(20), StandardCharsets.US_ASCII);
		case 5: {
			byte[] block = readBlock();
			return 1 == block.length && '0' == block[0] ? "capture failed" : "capture " + saveJpeg("capture", block);
		}
		case 6: {
			ByteBuffer list = little(readBlock());
			StringBuilder answer = new StringBuilder("parameter " + list.getInt() + ":");
			for (int count = list.getInt(); count > 0; count--) {
				int value = list.getInt();
				byte[] text = new byte[list.getInt()];
				list.get(text);
				answer.append(' ').append(value).append('=').append(new String(text, StandardCharsets.US_ASCII));
			}
			return answer.append("; current ").append(list.getInt()).toString();
		}
		case 0x1001:
			return "goodbye";
		default:
			return "sent " + command;
		}
	}

	private static String aeMode(int mode) {
		return (13 == mode ? "on" : 14 == mode ? "off" : "unknown") + " (" + mode + ")";
	}

	private String saveJpeg(String name, byte[] jpeg) throws IOException {
		lastJpeg = jpeg;
		String file = name + "-" + ++jpegsSaved + ".jpg";
		Files.write(Paths.get(file), jpeg);
		return jpeg.length + " bytes of JPEG, saved to " + file;
	}

	private static ByteBuffer little(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	private int readInt() throws IOException {
		return little(readBytes(4)).getInt();
	}

	private byte[] readBlock() throws IOException {
		return readBytes(readInt());
	}

	private byte[] readBytes(int length) throws IOException {
		long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
		byte[] bytes = new byte[length];
		for (int read = 0; read < length;) {
			if (0 < input.available())
				read += input.read(bytes, read, Math.min(length - read, input.available()));
			else if (System.currentTimeMillis() > deadline)
				throw new IOException("no answer from the app");
			else
				whileWaiting.run();
		}
		return bytes;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		try (DesktopClient client = new DesktopClient(args[0])) {
			System.out.println("connected to " + args[0] + ":" + PORT);
			for (int next = 1; next < args.length;) {
				int command = Integer.decode(args[next++]);
				int[] arguments = new int[argumentCount(command)];
				for (int i = 0; i < arguments.length; i++)
					arguments[i] = Integer.decode(args[next++]);
				System.out.println(client.command(command, arguments));
			}
		}
	}
}
