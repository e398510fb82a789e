package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item equipável do personagem com possibilidade de gerar danos.
 */
public class Equipment {
    /**
     * Seção de um equipamento.
     * <p>
     * Cada seção representa um osso do personagem.
     */
    public enum Section {
        /**
         * Cabeça
         */
        HEAD,
        /**
         * Corpo superior
         */
        UPPER_BODY,
        /**
         * Mão esquerda
         */
        HAND_L,
        /**
         * Mão direita
         */
        HAND_R;

        /**
         * Obtém o nome do osso.
         *
         * @return Nome do osso
         */
        public String boneName() {
            switch (this) {
                case HEAD:
                    return "Head";
                case UPPER_BODY:
                    return "UpperBody";
                case HAND_L:
                    return "HandL";
                case HAND_R:
                    return "HandR";
            }
            // The switch covers every constant; this return exists for the compiler.
            return "";
        }
    }

    /**
     * Categoria de um equipamento
     */
    public enum Category {
        /**
         * Acessório
         */
        ACCESSORY,
        /**
         * Arma corpo-a-corpo
         */
        MELEE_WEAPON,
        /**
         * Arma de fogo
         */
        GUN
    }

    /**
     * Tipo de arma de fogo
     */
    public enum GunType {
        /**
         * Pistola
         */
        HANDGUN,
        /**
         * Escopeta
         */
        SHOTGUN,
        /**
         * Submetralhadora
         */
        SUBMACHINE_GUN,
        /**
         * Pistola d'água
         */
        WATERGUN
    }

    /**
     * Id único do item equipável
     */
    public final short id;
    /**
     * Seção que pode ser equipada com o item
     */
    public final Section section;
    /**
     * Categoria do item equipável
     */
    public final Category category;
    /**
     * Tipo de arma de fogo
     */
    public final GunType gunType;
    /**
     * Quantidade de dano
     */
    public final byte damage;
    /**
     * Nome do arquivo
     */
    public final String filename;
    /**
     * Cores primárias do item equipável
     */
    private final int[] colors;
    /**
     * Id de outro item equipável pelo qual é possível parear as variações. Por exemplo, mãos esquerda e direita.
     */
    public final short pairWith;
    /**
     * Helper responsável por recuperar informações do item e moldes
     */
    private final PieceHelper helper;
    /**
     * Textura que combina as cores primárias
     */
    private Texture texture;
    /**
     * Geometria da malha do item equipável
     */
    private Geometry cachedGeometry;
    /**
     * Marcadores como formas de colisão, pontos de âncora e etc.
     */
    private ArrayList<Marker> markers;
    /**
     * Formas de colisão
     */
    public Shape[] colliderShapes;

    /**
     * Cria o equipamento a partir de um objeto JSON.
     *
     * @param pieceHelper Helper responsável por recuperar informações do item e moldes
     * @param jsonObject  JSON com as informações para criar o item equipável
     * @throws JSONException erro ao tentar processar as informações no JSON
     */
    public Equipment(PieceHelper pieceHelper, JSONObject jsonObject) throws JSONException {
        helper = pieceHelper;
        filename = jsonObject.getString("filename");
        // valueOf throws IllegalArgumentException for an unknown name; it is not a JSONException,
        // so getInstance does not catch it.
        section = Section.valueOf(jsonObject.getString("section"));
        category = Category.valueOf(jsonObject.getString("category"));
        // Optional keys: a missing gunType gives null, a missing damage gives 0 and a missing
        // pairWith gives 0, which counts as unpaired.
        gunType = jsonObject.has("gunType") ? GunType.valueOf(jsonObject.getString("gunType")) : null;
        // Damage is narrowed to byte, so values above 127 wrap, e.g. 200 becomes -56.
        damage = (byte) (jsonObject.has("damage") ? jsonObject.getInt("damage") : 0);
        id = (short) jsonObject.getInt("id");
        colors = JSONUtils.jsonArrayToColorArray(jsonObject.getJSONArray("colors"));
        pairWith = (short) (jsonObject.has("pairWith") ? jsonObject.getInt("pairWith") : 0);
    }

    /**
     * Cria uma instância de equipamento.
     *
     * @param pieceHelper Helper responsável por recuperar informações do item e moldes
     * @param pieceId     ID do item equipável
     * @return Equipamento do jogador
     */
    public static Equipment getInstance(PieceHelper pieceHelper, int pieceId) {
        try {
            // The whole equipment file is read and parsed on every call. A malformed entry is
            // skipped, and null is returned if nothing matches or the file fails to parse.
            JSONArray jsonArray = new JSONArray(FileUtils.readString(pieceHelper.context, R.raw.equipments));
            final int jsonArrayLength = jsonArray.length();

            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The first entry with the id wins; later duplicates are ignored.
                    if (jsonObject.getInt("id") == pieceId) {
                        return new Equipment(pieceHelper, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cria um material para ser atribuido a malha de um equipamento.
     *
     * @return Material
     */
    public Material createMaterial() {
        if (texture == null) {
            // The 2x2 texture is built once and shared by every material of this item. Colors fill
            // rows in order: colors[0] at (0,1), colors[1] at (1,1), colors[2] at (0,0), colors[3]
            // at (1,0); missing entries become 0 and extra ones are ignored.
            DataTexture dataTexture = new DataTexture(2, 2, Format.RGBA8);

            final int numRows = 2;
            final int numCols = 2;

            for (int row = 0; row < numRows; row++) {
                for (int col = 0; col < numCols; col++) {
                    int index = (row * 2) + col;
                    dataTexture.setPixel(col, 1 - row, index < colors.length ? colors[index] : 0);
                }
            }

            texture = dataTexture;
        }
        // A new material is made on each call, though the texture is shared.
        MeshGouraudMaterial material = new MeshGouraudMaterial(texture);
        material.setSpecularColor(0x606060);
        material.setShininess(30.0f);
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setTransparent(true);

        return material;
    }

    /**
     * Cria a geometria da malha do item equipável.
     *
     * @return Geometria
     */
    public Geometry createGeometry() {
        // Geometry, markers and collider shapes are built together on the first call and cached,
        // so every mesh of this item shares one Geometry, and getColliderShapes returns null until
        // this has run.
        if (cachedGeometry == null) {
            final Geometry modelGeometry = new Geometry();
            final ArrayList<Marker> markers = new ArrayList<>(0);

            // Carrega o arquivo
            OBJLoader.load(helper.context, "models/equipment/" + filename, new OBJLoader.OnObjectCreationListener() {
                @Override
                public Object3D onFinalizeObject(OBJParserState state, RawObject object) {
                    // Objects prefixed "Marker" become markers, objects prefixed "Model" are
                    // merged into one geometry, and all others are ignored.
                    if (object.name.startsWith("Marker")) {
                        markers.add(new Marker(object.name, object.vertices));
                    } else if (object.name.startsWith("Model")) {
                        object.createGeometry(modelGeometry);
                    }
                    return null;
                }
            });

            // Faz o pareamento de itens equipáveis espelhando no eixo x
            if (pairWith > 0 && section == Section.HAND_L) {
                modelGeometry.mirrorX();
            }
            this.markers = markers;
            this.cachedGeometry = modelGeometry;

            // Cria as formas de colisão a partir dos marcadores
            ArrayList<Shape> colliderShapes = new ArrayList<>();
            for (Marker marker : markers) {
                if (marker.name.equals("ColliderShape")) {
                    if ((section == Section.HAND_L || section == Section.HAND_R) && (category == Category.MELEE_WEAPON || category == Category.GUN)) {
                        // Hand-held weapons rotate their collider vertices a quarter turn about X,
                        // matching the rotateX in createMesh so shapes and mesh stay aligned. The
                        // vertices change in place, which is only correct because this block runs
                        // once per item.
                        Matrix4.applyToVector3Array(Matrix4.makeRotationX(Matrix4.getInstance(), 1.5707964f), marker.vertices, 0, marker.vertices.length);
                    }
                    // Each ColliderShape marker becomes its convex hull, so a concave marker is
                    // filled in.
                    QuickHull quickHull = new QuickHull().compute(marker.vertices);
                    colliderShapes.add(new PolyhedronShape(quickHull.getVertices(), quickHull.getFaces(false)));
                }
            }
            // No collider markers gives null rather than an empty array, so callers must check for
            // null.
            this.colliderShapes = !colliderShapes.isEmpty() ? colliderShapes.toArray(new Shape[0]) : null;
        }
        return cachedGeometry;
    }

    /**
     * Cria a malha do item equipável com a geometria e material atribuídos.
     *
     * @return Malha
     */
    public Mesh createMesh(SkinnedMesh characterMesh) {
        Mesh mesh = new Mesh(createGeometry(), createMaterial());
        mesh.setTag(this);

        // Posiciona a malha no centro do marcador da seção no personagem de referência.
        CharacterPiece characterPiece = (CharacterPiece) helper.getPieceByName("character-1_1");
        characterPiece.getGeometry();
        Marker characterMarker = characterPiece.getMarkerByName(section.boneName());
        characterMarker.getCenter(mesh.position);

        if (section == Section.HEAD) {
            // Head items are raised by half the reference head height above the head marker
            // centre.
            mesh.position.y += characterPiece.getHeadSize().y * 0.5f;
        } else if ((section == Section.HAND_L || section == Section.HAND_R) && (category == Category.MELEE_WEAPON || category == Category.GUN)) {
            // This is the same quarter turn applied to the collider vertices in createGeometry.
            mesh.rotateX(1.5707964f);
        }

        characterMesh.getBoneByName(section.boneName()).attachObject(mesh);

        return mesh;
    }

    /**
     * Obtém o marcador pelo nome.
     *
     * @param markerName Nome do marcador
     * @return Marcador
     */
    public Marker getMarkerByName(String markerName) {
        // Markers stay null until createGeometry has run.
        if (markers == null) {
            return null;
        }
        for (Marker marker : markers) {
            if (marker.name.equals(markerName)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Obtém o ID do som de disparo.
     *
     * @return ID do som
     */
    public String getShootSoundId() {
        // gunType is null for items without that key, and switching on null throws
        // NullPointerException, so only call this for guns.
        switch (gunType) {
            case HANDGUN:
                return "gun_shoot_5";
            case SHOTGUN:
                return "gun_shoot_6";
            case SUBMACHINE_GUN:
                return "gun_shoot_7";
            case WATERGUN:
                return "gun_shoot_8";
        }
        return null;
    }

    /**
     * Obtém as formas de colisão.
     *
     * @return Formas de colisão
     */
    public Shape[] getColliderShapes() {
        return colliderShapes;
    }

    /**
     * Verifica se o item equipável é uma arma para esmurrar.
     *
     * @return Verdadeiro se a arma for para esmurrar
     */
    public boolean isPunchWeapon() {
        // Punch weapons are identified only by the filename prefix.
        return filename.startsWith("boxing_glove");
    }
}
