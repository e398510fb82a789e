package com.pelmerio.bricks3dengine.texture;

import com.pelmerio.bricks3dengine.material.texture.ImageSource;
import com.pelmerio.bricks3dengine.material.texture.TextureUtils;
import android.content.Context;
import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * Cria uma textura que pode ser aplicada em objetos 3D.
 * <p>
 * As texturas sao automaticamente descarregadas da memoria RAM do dispositivo apos o upload.
 * Para informacoes completas sobre como as texturas realmente sao criadas, veja a {@link TextureUtils}.
 */
public class Texture {

    /**
     * As formas como os lados da textura funcionam:
     * Clamp To Edge - se o usuario especificar um plano de textura que estende n vezes o tamanho da textura, as bordas da textura serao estendidas n vezes
     * Repeat - Repete a textura na direcao especificada
     * Mirrored Repeat -  Repete a textura, mas espelha cada borda.
     */
    public enum TileMode {
        CLAMP_TO_EDGE,
        REPEAT,
        MIRRORED_REPEAT
    }

    /**
     * Filtros usados quando os objetos se aproximam ou se afastam da camera.
     */
    public enum Filter {
        LINEAR,
        NEAREST,
        LINEAR_MIPMAP_LINEAR,
        LINEAR_MIPMAP_NEAREST,
        NEAREST_MIPMAP_LINEAR,
        NEAREST_MIPMAP_NEAREST
    }

    /**
     * offset (0, 0) and repeat (1, 1) leave texture coordinates unchanged. Both are final, so
     * callers change the vectors in place.
     */
    public final Vector2 offset = new Vector2(0f, 0f);

    public final Vector2 repeat = new Vector2(1f, 1f);
    protected TileMode tileModeX = TileMode.CLAMP_TO_EDGE;
    protected TileMode tileModeY = TileMode.CLAMP_TO_EDGE;
    /**
     * 0 means not uploaded. GL never hands out 0 as a texture name, and uploadTexture sets this
     * only after the upload ends.
     */
    public int textureHandle = 0;
    /**
     * A mipmap filter by default, so a plain Texture gets glGenerateMipmap on upload. In GLES 2.0
     * that needs power-of-two dimensions.
     */
    protected Filter minFilter = Filter.LINEAR_MIPMAP_LINEAR;
    protected Filter magFilter = Filter.LINEAR;
    protected Bitmap image;
    protected ImageSource imageSource;
    protected boolean flipY = true;

    /**
     * Cria uma nova textura sem imagem.
     */
    public Texture() {
    }

    /**
     * Cria uma nova textura a partir de um bitmap.
     *
     * @param image imagem a ser usada como mapa da textura.
     */
    public Texture(Bitmap image) {
        this.image = image;
    }

    /**
     * Cria uma nova textura a partir de um asset.
     *
     * @param context   Contexto do aplicativo.
     * @param asset     O caminho do asset.
     */
    public Texture(Context context, String asset) {
        imageSource = new ImageSource(context, ImageSource.Type.ASSETS, asset);
    }

    /**
     * Cria uma nova textura a partir de um resource.
     *
     * @param context    Contexto do aplicativo.
     * @param resourceId O identificador do resource.
     */
    public Texture(Context context, int resourceId) {
        imageSource = new ImageSource(context, ImageSource.Type.RESOURCES, resourceId);
    }

    /**
     * Retorna a imagem atual da textura. Caso seja o primeiro acesso e a textura foi definida como um asset ou
     * resource, a imagem sera recuperada.
     *
     * @return O bitmap atual da textura.
     */
    public Bitmap getImage() {
        // A bitmap given to the constructor always wins over a source. After recycle() the image
        // is reloaded from the source if there is one. A bitmap-only texture then returns null.
        if (image == null && imageSource != null) {
            image = imageSource.loadBitmap();
        }

        return image;
    }

    public Filter getMagFilter() {
        return magFilter;
    }

    public Texture setMagFilter(Filter magFilter) {
        this.magFilter = magFilter;
        return this;
    }

    public Filter getMinFilter() {
        return minFilter;
    }

    public Texture setMinFilter(Filter minFilter) {
        this.minFilter = minFilter;
        return this;
    }

    public Texture setFilter(Filter filter) {
        this.minFilter = filter;
        this.magFilter = filter;

        return this;
    }

    public TileMode getTileModeX() {
        return tileModeX;
    }

    public Texture setTileModeX(TileMode tileModeX) {
        this.tileModeX = tileModeX;
        return this;
    }

    public TileMode getTileModeY() {
        return tileModeY;
    }

    public Texture setTileMode(TileMode tileMode) {
        this.tileModeX = tileMode;
        this.tileModeY = tileMode;
        return this;
    }

    public Texture setTileModeY(TileMode tileModeY) {
        this.tileModeY = tileModeY;
        return this;
    }

    public boolean isFlipY() {
        return flipY;
    }

    public Texture setFlipY(boolean flipY) {
        this.flipY = flipY;
        return this;
    }

    /**
     * Prefers the loaded bitmap, else reads the bounds from the source without loading pixels.
     * Returns 0 with neither, which also holds after recycling a bitmap-only texture.
     */
    public int getWidth() {
        if (image != null) {
            return image.getWidth();
        } else if (imageSource != null) {
            final int[] size = imageSource.getSize();
            return size[0];
        }

        return 0;
    }

    public int getHeight() {
        if (image != null) {
            return image.getHeight();
        } else if (imageSource != null) {
            final int[] size = imageSource.getSize();
            return size[1];
        }

        return 0;
    }

    public ImageSource getImageSource() {
        return imageSource;
    }

    /**
     * Called after upload to free the bitmap's pixel memory, since GL keeps its own copy of the
     * pixels.
     */
    public void recycle() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }
}
