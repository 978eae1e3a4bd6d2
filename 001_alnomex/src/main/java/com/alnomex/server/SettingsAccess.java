/*
 * Decides whether an actor may change store settings: management roles always pass, the server
 * role is refused, and other roles need matching grants in the profile.
 */
package com.alnomex.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

final class SettingsAccess {
 private SettingsAccess(){}
 static boolean management(LocalAuth.Actor actor){return Set.of("super_admin","admin","manager").contains(actor.role());}
 static void managementOnly(LocalAuth.Actor actor)throws ApiFailure{if(!management(actor))throw new ApiFailure(403,"Only store management can change these settings.");}
 static void require(JsonNode profile,LocalAuth.Actor actor,String...codes)throws ApiFailure{
  if(management(actor))return;if("server".equals(actor.role()))throw new ApiFailure(403,"Your current role does not include these settings.");
  // Every listed code needs a permission naming the actor's role; with no codes, any non-server
  // role passes.
  for(String code:codes){boolean allowed=false;for(var grant:profile.path("permissions"))if(code.equals(grant.path("code").asText()))for(var role:grant.path("roles"))if(actor.role().equals(role.asText()))allowed=true;if(!allowed)throw new ApiFailure(403,"Your current role does not include these settings.");}
 }
}
