import com.cyvitix.gdevice.SApplet;

// anchor for applet

public class spjgraph extends SApplet {
}
