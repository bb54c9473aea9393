// Stand-in for the CircleProgressView library, which no registry here serves: only what Prealarm uses.
package at.grabner.circleprogress;

public enum TextMode {
    // The current value is drawn as text in the middle of the circle
    VALUE
}
