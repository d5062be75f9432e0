// Stand-in for Embeddium's chunk fragment declarations.
uniform sampler2D u_BlockTex;
