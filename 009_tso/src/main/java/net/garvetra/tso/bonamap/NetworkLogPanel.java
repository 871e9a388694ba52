package net.garvetra.tso.bonamap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Network log panel. Without log rotation, but with limited lines count (500)
 */
public class NetworkLogPanel extends JPanel {
	private static final int MAX_LINES = 500;
	private JTextArea log;
	private static SimpleDateFormat DF = new SimpleDateFormat("HH:mm:ss.SSS");
	
	public static NetworkLogPanel instance;
	
	public NetworkLogPanel(){
		super(new BorderLayout());
		instance = this;
		setBorder(new TitledBorder(new EtchedBorder(),Constructor.getString("titles.network_log")));
		
		log = new JTextArea();
		log.setEditable(false);
		log.setBackground(Color.white);
		add(new JScrollPane(log,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),BorderLayout.CENTER);
		setMinimumSize(new Dimension(0, 0));
	}

	/**
	 * Rebuilds the whole text on each call, then trims the oldest lines down to MAX_LINES. The connection thread and the
	 * web socket's thread log at once, so one call ends before the next reads the text.
	 */
	public synchronized void addLog(String msg){
		StringBuilder text = new StringBuilder(log.getText());
		text.append(DF.format(new Date())).append(" ").append(msg).append("\n");
		int nLines = 0;
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i)=='\n') {
				nLines++;
			}
		}
		if(nLines > MAX_LINES) {
			// cleanup old data
			int pos = 0;
			int n = nLines-MAX_LINES;
			// Stops on the n-th newline. For example, 502 lines give n=2, and the first two lines
			// are deleted.
			while(pos < text.length() && (text.charAt(pos) != '\n' || --n > 0)) {
				pos++;
			}
			if(pos < text.length()-1) {
				text.delete(0, pos+1);
			}
		}
		log.setText(text.toString());
		// Keeps the view on the newest entry.
		log.setCaretPosition(text.length());
	}
}
