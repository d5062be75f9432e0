// Stand-in recorder for LWJGL's GLCapabilities at run time: the versions the code checks. The stand-in
// GPU has OpenGL 4.5; a test may take versions away.
package standin.gl;

public final class GLCapabilities {
    public boolean OpenGL43 = true;
    public boolean OpenGL45 = true;
}
