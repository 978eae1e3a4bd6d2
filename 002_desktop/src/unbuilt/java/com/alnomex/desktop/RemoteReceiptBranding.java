/*
 * Converts receipt branding to a versioned JSON snapshot and back, checking the data in both
 * directions. snapshot writes the version, the default name, website and fields, and an optional
 * logo. The logo is scaled down to at most 512 pixels per side, saved as PNG and Base64-encoded
 * under a length cap. restore rejects a wrong version or a wrong shape, runs the same length and
 * field checks, and decodes the logo only if its size is in range. Both directions share text,
 * fields and checked, so a limit changed there applies to writing and reading alike.
 */
package com.alnomex.desktop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnomex.desktop.features.receipts.model.ReceiptBranding;
import com.alnomex.desktop.features.settings.model.ReceiptConfig;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

final class RemoteReceiptBranding {
    /**
     * restore rejects any snapshot whose version is not exactly this value.
     */
    private static final int VERSION=1;
    /**
     * Limit on the longest side, in pixels: snapshot scales down to it and restore rejects
     * anything larger.
     */
    private static final int MAX_IMAGE_DIMENSION=512;
    /**
     * Cap on the Base64 text length, checked on write and read; at 4 characters per 3 bytes it
     * allows about 1,125,000 PNG bytes.
     */
    private static final int MAX_ENCODED_IMAGE=1_500_000;
    /**
     * Whitelist of field keys: any other key makes fields throw, and output follows this order.
     */
    private static final List<String> DEFAULT_FIELDS=List.of(
            "name","tagline","registration_number","address","contact_phone_1","contact_email","website");
    private RemoteReceiptBranding(){}

    static ObjectNode snapshot(ReceiptBranding branding) throws IOException{
        var root=Json.MAPPER.createObjectNode().put("version",VERSION);
        var defaults=root.putObject("defaults")
                .put("name",checked(branding.defaults().name(),250))
                .put("website",checked(branding.defaults().website(),2048));
        defaults.set("fields",fields(branding.defaults().fields()));
        // Without a logo no "logo" key is written, and restore then leaves the logo null.
        if(branding.logo()!=null){
            BufferedImage logo=bounded(branding.logo());
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer accepts the image, so the failure
            // must be checked by hand.
            if(!ImageIO.write(logo,"png",out)) throw new IOException("The prepared receipt logo could not be saved for remote printing.");
            String encoded=Base64.getEncoder().encodeToString(out.toByteArray());
            if(encoded.length()>MAX_ENCODED_IMAGE) throw new IOException("The prepared receipt logo is too large for the protected print queue.");
            root.put("logo",encoded);
        }
        return root;
    }

    static ReceiptBranding restore(JsonNode root) throws IOException{
        // A missing version reads as 0 through path().asInt(), so it fails the check like a wrong
        // version.
        if(!root.isObject()||root.path("version").asInt()!=VERSION||!root.path("defaults").isObject())
            throw new IOException("The saved receipt branding is invalid.");
        JsonNode snapshot=root.path("defaults");
        String name=text(snapshot,"name",250), website=text(snapshot,"website",2048);
        ObjectNode fields=fields(snapshot.path("fields"));
        BufferedImage logo=null;
        // An explicit null "logo" still counts as present and then fails in text, because it is
        // not textual.
        if(root.has("logo")){
            String encoded=text(root,"logo",MAX_ENCODED_IMAGE);
            byte[] bytes;
            try{bytes=Base64.getDecoder().decode(encoded);}catch(IllegalArgumentException ex){throw new IOException("The saved receipt logo is invalid.",ex);}
            // ImageIO.read returns null for bytes no reader recognises; the check below covers
            // that as well as the size limits.
            logo=ImageIO.read(new ByteArrayInputStream(bytes));
            if(logo==null||logo.getWidth()<1||logo.getHeight()<1
                    ||logo.getWidth()>MAX_IMAGE_DIMENSION||logo.getHeight()>MAX_IMAGE_DIMENSION)
                throw new IOException("The saved receipt logo is invalid.");
        }
        return new ReceiptBranding(new ReceiptConfig.Defaults(name,fields,website),logo);
    }

    /**
     * Unlike fields, this accepts only textual nodes, so a numeric name or a missing website is
     * rejected.
     */
    private static String text(JsonNode root,String field,int max) throws IOException{
        JsonNode value=root.path(field);
        if(!value.isTextual()) throw new IOException("The saved receipt branding is invalid.");
        return checked(value.asText(),max);
    }

    /**
     * Rejects unknown keys first, then copies whitelisted values in whitelist order; missing, null
     * and blank values are dropped, and numbers or booleans are stored as their text.
     */
    private static ObjectNode fields(JsonNode source) throws IOException{
        if(!source.isObject()) throw new IOException("The saved receipt branding defaults are invalid.");
        Iterator<String> names=source.fieldNames();
        while(names.hasNext()) if(!DEFAULT_FIELDS.contains(names.next()))
            throw new IOException("The saved receipt branding contains unsupported defaults.");
        ObjectNode result=Json.MAPPER.createObjectNode();
        for(String name:DEFAULT_FIELDS){
            JsonNode value=source.path(name);
            if(value.isMissingNode()||value.isNull()) continue;
            if(!value.isValueNode()) throw new IOException("The saved receipt branding defaults are invalid.");
            // The default branch can't be reached while DEFAULT_FIELDS lists only these keys.
            String text=checked(value.asText(),switch(name){
                case "name"->250;
                case "tagline"->500;
                case "registration_number"->500;
                case "address"->4000;
                case "contact_phone_1"->500;
                case "contact_email"->500;
                case "website"->2048;
                default->500;
            });
            if(!text.isBlank()) result.put(name,text);
        }
        return result;
    }

    private static String checked(String value,int max) throws IOException{
        // Every control character except newline becomes a space, so "A\r\nB" becomes "A \nB"; the
        // length is checked after the replacement and counts UTF-16 chars.
        String text=(value==null?"":value).replaceAll("[\\p{Cntrl}&&[^\\n]]"," ");
        if(text.length()>max) throw new IOException("The saved receipt branding is invalid.");
        return text;
    }

    /**
     * scale = min(1, 512/w, 512/h); a 1024x256 image gets 0.5 and becomes 512x128, while images
     * that already fit come back as the same object.
     */
    private static BufferedImage bounded(BufferedImage source){
        double scale=Math.min(1,Math.min(MAX_IMAGE_DIMENSION/(double)source.getWidth(),
                MAX_IMAGE_DIMENSION/(double)source.getHeight()));
        if(scale==1) return source;
        // Math.max keeps very thin images visible: 2000x1 scales to 512 by 0.256, which rounds to
        // 0 and is raised to 1.
        int width=Math.max(1,(int)Math.round(source.getWidth()*scale));
        int height=Math.max(1,(int)Math.round(source.getHeight()*scale));
        // ARGB keeps any transparency from the source logo.
        BufferedImage target=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics=target.createGraphics();
        try{
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
            graphics.drawImage(source,0,0,width,height,null);
        }finally{graphics.dispose();}
        return target;
    }
}
