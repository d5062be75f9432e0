#version 330 core
// Stand-in for Embeddium's chunk vertex shader.

#import <sodium:include/chunk_vertex.glsl>

uniform mat4 u_ProjectionMatrix;
uniform mat4 u_ModelViewMatrix;

out vec4 v_Color;
out vec2 v_TexCoord;
out float v_MaterialMipBias;

void main() {
    _vert_init();
    gl_Position = u_ProjectionMatrix * u_ModelViewMatrix * vec4(_vert_position, 1.0);
    v_Color = _vert_color;
    v_TexCoord = _vert_tex_diffuse_coord;
    v_MaterialMipBias = 0.0;
}
