// Stand-in for the CircleProgressView library, which no registry here serves: only what BadgeSos uses.
package at.grabner.circleprogress;

public enum AnimationState {
    IDLE,
    ANIMATING
}
