// Stand-in for Embeddium's chunk vertex inputs: compact vertices hold 16-bit texture coordinates and
// the material bits, vanilla-like ones float coordinates.
in vec3 a_Position;
in vec4 a_Color;
in vec2 a_TexCoord;
in uint a_Material;

vec3 _vert_position;
vec4 _vert_color;
vec2 _vert_tex_diffuse_coord;
uint _material_params;

void _vert_init() {
    _vert_position = a_Position;
    _vert_color = a_Color;
#ifdef USE_VERTEX_COMPRESSION
    _vert_tex_diffuse_coord = a_TexCoord / 32768.0;
#else
    _vert_tex_diffuse_coord = a_TexCoord;
#endif
    _material_params = a_Material;
}
