package Common100D;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Event log. logEvent queues an event from any thread; run() appends each one with a time stamp
 * to the log file (and to standard output when echo is set) until closeLogFlag is set and the
 * queue is written.
 */
public class Log implements Runnable {

	public volatile boolean closeLogFlag = false;
	private final String filename;
	private final boolean echo;
	private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<String>();
	private final DateTimeFormatter timeStamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	public Log(String filename, boolean echo) {
		this.filename = filename;
		this.echo = echo;
	}

	public void logEvent(String event) {
		queue.add(LocalDateTime.now().format(timeStamp) + " " + event);
	}

	public void run() {
		while (true) {
			boolean closing = closeLogFlag;
			String event = queue.poll();
			if (event == null) {
				if (closing) {
					return;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			try (FileWriter out = new FileWriter(filename, true)) {
				do {
					out.write(event + System.lineSeparator());
					if (echo) {
						System.out.println(event);
					}
				} while ((event = queue.poll()) != null);
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}
}
