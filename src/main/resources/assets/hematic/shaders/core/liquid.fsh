#version 150

// Films (FieldMode 1) read the film atlas: red is log-encoded mass, green wetness, blue the
// pigment. The previous atlas is blended in by Blend. Jets (FieldMode -1) use their texture.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;
uniform vec4 ColorModulator;
uniform float FieldMode;
uniform float PixelStyle;
uniform float Blend;
uniform float WetHighlights;
uniform float PuddleOpacity;
uniform float EdgeSoftness;
uniform float OutlineStrength;
uniform vec3 BloodColor;
uniform vec3 OutlineColor;

in vec4 vertexColor;
in vec4 lightColor;
in vec2 texCoord0;

out vec4 fragColor;

const vec3 PIGMENTS[7] = vec3[](vec3(0.54, 0.01, 0.01), vec3(0.35, 0.10, 0.55), vec3(0.40, 0.75, 0.25),
        vec3(0.95, 0.45, 0.05), vec3(0.06, 0.06, 0.10), vec3(0.85, 0.75, 0.25), vec3(0.05, 0.45, 0.50));

void main() {
    if (FieldMode < 0.0) {
        vec4 jet = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
        if (jet.a < 0.02) discard;
        fragColor = jet * lightColor;
        return;
    }
    vec4 field = mix(texture(Sampler3, texCoord0), texture(Sampler0, texCoord0), Blend);
    float mass = field.r;
    float wet = field.g;
    int pigment = int(field.b * 255.0 + 0.5) & 127;
    float edge = mix(0.01, 0.25, EdgeSoftness);
    float cover = PixelStyle > 0.5 ? step(0.04, mass) : smoothstep(0.02, 0.02 + edge, mass);
    if (cover < 0.01) discard;
    vec3 base = pigment == 0 ? BloodColor : PIGMENTS[clamp(pigment, 0, 6)];
    vec3 color = mix(base * 0.55, base, wet);
    float rim = (1.0 - smoothstep(0.02 + edge, 0.12 + edge, mass)) * OutlineStrength;
    color = mix(color, OutlineColor, rim);
    color += WetHighlights * wet * 0.08;
    fragColor = vec4(color, cover * PuddleOpacity) * vertexColor * ColorModulator * lightColor;
}
