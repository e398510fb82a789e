// Fragment shader of the plain post-processing pass: copies texScreen.
precision mediump float;
uniform sampler2D texScreen;
varying vec2 vUV;

void main() {
    gl_FragColor = texture2D(texScreen, vUV);
}
