#version 330 core
// Stand-in for Embeddium's chunk fragment shader.

#import <sodium:include/chunk_fragment.glsl>

in vec4 v_Color;
in vec2 v_TexCoord;
in float v_MaterialMipBias;

out vec4 fragColor;

void main() {
    vec4 diffuseColor = texture(u_BlockTex, v_TexCoord, v_MaterialMipBias);
    fragColor = diffuseColor * v_Color;
}
