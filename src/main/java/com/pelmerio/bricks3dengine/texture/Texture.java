package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.loaders.ImageLoader;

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
    /**
     * The same vector as repeat, under the name the shaders' uvOffsetScale uses.
     */
    public final Vector2 scale = repeat;
    /**
     * The GL texture name given at upload, 0 before it and after onDestroy.
     */
    public int textureId = 0;
    protected WrapMode wrapModeS = WrapMode.CLAMP_TO_EDGE;
    protected WrapMode wrapModeT = WrapMode.CLAMP_TO_EDGE;
    protected Format format = Format.RGBA8;
    protected boolean flipX = false;
    /**
     * Set by invalidate: the image changed and must be uploaded again.
     */
    protected boolean needsUpdate = false;
    private ImageLoader imageLoader;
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
        this.wrapModeS = WrapMode.valueOf(tileModeX.name());
        return this;
    }

    public TileMode getTileModeY() {
        return tileModeY;
    }

    public Texture setTileMode(TileMode tileMode) {
        this.tileModeX = tileMode;
        this.tileModeY = tileMode;
        this.setWrapMode(WrapMode.valueOf(tileMode.name()));
        return this;
    }

    public Texture setTileModeY(TileMode tileModeY) {
        this.tileModeY = tileModeY;
        this.wrapModeT = WrapMode.valueOf(tileModeY.name());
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

    /**
     * Takes the filter under its top-level name; same as the nested Texture.Filter constant.
     */
    public Texture setFilter(com.pelmerio.bricks3dengine.texture.Filter filter) {
        return this.setFilter(Filter.valueOf(filter.name()));
    }

    public Texture setMinFilter(com.pelmerio.bricks3dengine.texture.Filter minFilter) {
        return this.setMinFilter(Filter.valueOf(minFilter.name()));
    }

    public Texture setMagFilter(com.pelmerio.bricks3dengine.texture.Filter magFilter) {
        return this.setMagFilter(Filter.valueOf(magFilter.name()));
    }

    public Texture setWrapMode(WrapMode wrapMode) {
        this.wrapModeS = wrapMode;
        this.wrapModeT = wrapMode;
        return this;
    }

    public Texture setWrapModeS(WrapMode wrapModeS) {
        this.wrapModeS = wrapModeS;
        return this;
    }

    public Texture setWrapModeT(WrapMode wrapModeT) {
        this.wrapModeT = wrapModeT;
        return this;
    }

    public WrapMode getWrapModeS() {
        return wrapModeS;
    }

    public WrapMode getWrapModeT() {
        return wrapModeT;
    }

    public Format getFormat() {
        return format;
    }

    public Texture setFormat(Format format) {
        this.format = format;
        return this;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public Texture setFlipX(boolean flipX) {
        this.flipX = flipX;
        return this;
    }

    /**
     * The loader of the asset or resource this texture was made from; changing its source and
     * calling invalidate shows another image. Null for a texture made from a bitmap.
     */
    public ImageLoader getImageLoader() {
        if (imageLoader == null && imageSource != null) {
            imageLoader = new ImageLoader(imageSource.getContext(), imageSource.getSource());
        }
        return imageLoader;
    }

    /**
     * Marks the image as changed; it is read again (from the loader, if any) and uploaded again.
     */
    public void invalidate() {
        if (imageLoader != null) {
            image = imageLoader.load();
        }
        needsUpdate = true;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Frees the GL texture and the bitmap; a later use uploads the texture again. Call it on the
     * GL thread.
     */
    public void onDestroy() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        recycle();
    }

    /**
     * A copy that shares the uploaded GL texture; offset and repeat are its own.
     */
    @Override
    public Texture clone() {
        return clone(true);
    }

    /**
     * A copy with its own offset, repeat and settings. With shareTexture false it does not share
     * the GL texture either: it is uploaded on its own (with its own copy of a bitmap), so
     * destroying one leaves the other intact.
     */
    public Texture clone(boolean shareTexture) {
        Texture texture = new Texture();
        texture.copy(this);
        if (shareTexture) {
            texture.textureId = this.textureId;
        } else if (image != null && !image.isRecycled()) {
            texture.image = image.copy(image.getConfig(), true);
        }
        return texture;
    }

    /**
     * Takes the other texture's image, source and settings, not its GL texture.
     */
    public Texture copy(Texture source) {
        this.offset.copy(source.offset);
        this.repeat.copy(source.repeat);
        this.tileModeX = source.tileModeX;
        this.tileModeY = source.tileModeY;
        this.wrapModeS = source.wrapModeS;
        this.wrapModeT = source.wrapModeT;
        this.minFilter = source.minFilter;
        this.magFilter = source.magFilter;
        this.format = source.format;
        this.flipX = source.flipX;
        this.flipY = source.flipY;
        this.image = source.image;
        this.imageSource = source.imageSource;
        return this;
    }
}
