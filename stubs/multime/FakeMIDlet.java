// Stand-in for the multime framework, which hosts several MIDlets in one suite. Only what this
// program calls is here: a MIDlet base class the browser extends.
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
