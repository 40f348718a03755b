/*
 * 调度服务端替身(stand-in)：不是调度服务端，仅用于手工试用代理。
 *   send HOST PORT MESSAGE  向代理发送一条报文，逐条打印代理的应答
 *   listen PORT             监听端口，逐条打印代理发来的作业状态消息
 * 报文：4位十进制消息体字节长度 + 消息体；编码取 -Dencode，默认GBK。
 * 运行：java [-Dencode=GBK] stubs/SchedulingServerStub.java send|listen ...
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SchedulingServerStub {

	private static final String ENCODING = System.getProperty("encode", "GBK");

	public static void main(String[] args) throws IOException {
		if ("send".equals(args[0])) {
			Socket socket = new Socket(args[1], Integer.parseInt(args[2]));
			byte[] body = args[3].getBytes(ENCODING);
			OutputStream out = socket.getOutputStream();
			out.write(String.format("%04d", body.length).getBytes("US-ASCII"));
			out.write(body);
			out.flush();
			printFrames(socket);
			socket.close();
		} else {
			ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
			System.out.println("listening on " + args[1]);
			while (true) {
				Socket socket = server.accept();
				printFrames(socket);
				socket.close();
			}
		}
	}

	/**
	 * 读取并打印每个帧，直到对端关闭
	 */
	private static void printFrames(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] len = new byte[4];
		while (true) {
			try {
				in.readFully(len);
			} catch (EOFException e) {
				return;
			}
			byte[] body = new byte[Integer.parseInt(new String(len, "US-ASCII"))];
			in.readFully(body);
			System.out.println(new String(body, ENCODING));
			System.out.flush();
		}
	}
}
