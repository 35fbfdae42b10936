/*
 * Guards the restore of a private share archive into a temporary directory. workspace() creates a
 * directory, writes 32 random bytes to a marker file in it and registers the pair in a shared
 * concurrent map. unpack() and cleanup() accept only a registered directory whose marker still
 * holds those bytes, and both lock the same Workspace record, so they cannot interleave on one
 * directory. After extraction, readObject() and requireIdentity() read the manifest and check its
 * pet ID. Scope and Epoch let a caller detect that the restore target changed midway.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PetIdentity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Budgets in bytes: 32 MiB per extracted file, 512 MiB across one archive, 128 MiB for
 * MAX_DOWNLOAD. WORKSPACES is keyed by each workspace's absolute path, and an entry is removed
 * only by a successful cleanup().
 */
final class PrivateShareRestoreSafety{static final int MAX_ENTRIES=4096;static final long MAX_FILE=33554432L;static final long MAX_EXPANDED=536870912L;static final long MAX_DOWNLOAD=134217728L;private static final Map<String,Workspace> WORKSPACES=new ConcurrentHashMap<>();
 /**
  * check() stops the work by throwing; copy() calls it before and after every read.
  */
 public interface Guard{void check()throws Exception;}
 /**
  * Only Epoch.capture builds a Scope, since the constructor is private; origin ties the scope to
  * the Epoch that made it.
  */
 public static final class Scope{final String account;final String pet;final File target;final long epoch;private final Object origin;
  /**
   * A null, empty or "anonymous" account and a pet ID that PetIdentity.isValid refuses all fail
   * with the same error, and the target must already be canonical.
   */
  private Scope(String account,String pet,File target,long epoch,Object origin)throws IOException{if(account==null||account.isEmpty()||"anonymous".equals(account)||!PetIdentity.isValid(pet))throw new IOException("private_restore_scope_unproven");this.account=account;this.pet=AssetIds.requireServerId(pet);this.target=strict(target);this.epoch=epoch;this.origin=origin;}}
 /**
  * check() passes only if this Epoch is open, the scope carries this instance's token, the counter
  * has not moved since capture, and the caller's current flag is true. For example, capture at 0,
  * then invalidate() raises the counter to 1, so check() throws. close() also bumps the counter,
  * which fails older scopes and refuses new captures.
  */
 public static final class Epoch{private final Object token=new Object();private long value;private boolean closed;public synchronized Scope capture(String account,String pet,File target)throws IOException{if(closed)throw new IOException("private_restore_closed");return new Scope(account,pet,target,value,token);}public synchronized void check(Scope scope,boolean current)throws IOException{if(closed||scope==null||scope.origin!=token||scope.epoch!=value||!current)throw new IOException("private_restore_scope_changed");}public synchronized void invalidate(){value++;}public synchronized void close(){value++;closed=true;}}
 // A fresh temp directory holding a marker file with random bytes; the marker proves the directory was not swapped later.
 public static File workspace(File parent)throws IOException{File base=strict(parent);if(!base.isDirectory()&&!base.mkdirs())throw new IOException("private_restore_temp_unavailable");File root=File.createTempFile("restore_",".tmp",base);if(!root.delete()||!root.mkdir())throw new IOException("private_restore_temp_allocation_failed");File marker=null;try{marker=File.createTempFile(".restore_owner_",".lease",root);Workspace owner=new Workspace(root,marker);new SecureRandom().nextBytes(owner.nonce);try(FileOutputStream output=new FileOutputStream(marker)){output.write(owner.nonce);}WORKSPACES.put(root.getAbsolutePath(),owner);return root;}catch(IOException error){if(marker!=null)marker.delete();root.delete();throw error;}}
 /**
  * Uses the class budgets: 32 MiB per file, 512 MiB in total and 4096 entries.
  */
 public static File unpack(File zipFile,File workspace,Guard guard)throws Exception{return unpack(zipFile,workspace,guard,MAX_FILE,MAX_EXPANDED,MAX_ENTRIES);}
 /**
  * Holds the workspace lock for the whole run, and the archive must lie inside the workspace.
  * mkdir fails if "unpacked" exists, so a workspace can be unpacked only once. Names are rejected,
  * never rewritten: after one trailing slash is dropped, a name that is empty, longer than 512
  * chars, has a backslash, a leading slash, control or Windows-reserved characters, empty or dot
  * segments, segments ending in a dot or space, more than 32 segments, or a device name such as
  * nul.txt throws.
  */
 public static File unpack(File zipFile,File workspace,Guard guard,long maxFile,long maxExpanded,int maxEntries)throws Exception{Workspace owner=owned(workspace);synchronized(owner){verify(owner);contained(owner.root,zipFile);if(maxFile<=0L||maxExpanded<=0L||maxEntries<=0)throw new IOException("private_restore_invalid_budget");
 // Every check also re-verifies that the workspace marker is still ours.
 Guard cooperative=new CallbackRouter(guard,0,owner);cooperative.check();File root=new File(strict(owner.root),"unpacked");if(!root.mkdir())throw new IOException("private_restore_unpack_occupied");Set<String> seen=new HashSet<>();Map<String,String> folded=new HashMap<>();int entries=0;long expanded=0L;try(ZipInputStream input=new ZipInputStream(new FileInputStream(strict(zipFile)))){for(ZipEntry entry;(entry=input.getNextEntry())!=null;){cooperative.check();if(++entries>maxEntries)throw new IOException("private_restore_entry_limit");String name=entry.getName();if(name.endsWith("/"))name=name.substring(0,name.length()-1);if(name.isEmpty()||name.length()>512||name.contains("\\")||name.startsWith("/"))throw new IOException("private_restore_zip_path_invalid");for(int index=0;index<name.length();index++){char value=name.charAt(index);if(value<' '||value==0x7f||value==':'||value=='"'||value=='<'||value=='>'||value=='|'||value=='?'||value=='*')throw new IOException("private_restore_zip_path_invalid");}for(String part:name.split("/",-1))if(part.isEmpty()||part.equals(".")||part.equals("..")||part.endsWith(".")||part.endsWith(" "))throw new IOException("private_restore_zip_path_invalid");if(name.split("/").length>32)throw new IOException("private_restore_zip_depth_limit");String ancestor="";for(String segment:name.split("/")){ancestor=ancestor.isEmpty()?segment:ancestor+"/"+segment;String prior=folded.putIfAbsent(ancestor.toLowerCase(Locale.ROOT),ancestor);if(prior!=null&&!prior.equals(ancestor))throw new IOException("private_restore_case_conflict");}for(String segment:name.split("/"))if(segment.matches("(?i)(?:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?"))throw new IOException("private_restore_zip_path_invalid");if(!seen.add(name.toLowerCase(Locale.ROOT)))throw new IOException("private_restore_duplicate_entry");File file=new File(root,name);contained(root,file);cooperative.check();if(entry.isDirectory()){if(!file.isDirectory()&&!file.mkdirs())throw new IOException("private_restore_zip_directory");}else{if(entry.getSize()>maxFile)throw new IOException("private_restore_byte_limit");File parent=file.getParentFile();if(!parent.isDirectory()&&!parent.mkdirs())throw new IOException("private_restore_zip_directory");contained(root,file);cooperative.check();if(file.exists())throw new IOException("private_restore_duplicate_entry");try(OutputStream output=new FileOutputStream(file)){long limit=maxFile;long remaining=maxExpanded-expanded;expanded+=copy(input,output,Math.min(limit,remaining),cooperative);}}input.closeEntry();}}
 // Directory entries count too, so an archive of folders alone passes. In the loop, each ancestor
 // path maps to its first spelling, so A/x then a/y throws case_conflict. Each file is capped at
 // min(maxFile, maxExpanded minus bytes written): with 90 of 100 written and maxFile 50, the cap
 // is 10.
 if(entries==0)throw new IOException("private_restore_empty_archive");cooperative.check();return root;}}
 /**
  * strict() requires the absolute path to equal its canonical form, so a path through a symbolic
  * link or with . or .. segments throws; it returns the absolute File. copy() throws once the
  * running total passes limit, before writing the chunk that crossed it. With limit 10000, reads
  * of 8192 and 8192 write the first chunk and throw at 16384.
  */
 public static File strict(File value)throws IOException{File absolute=value.getAbsoluteFile();if(!absolute.equals(absolute.getCanonicalFile()))throw new IOException("private_restore_noncanonical_path");return absolute;}public static void contained(File root,File target)throws IOException{String path=strict(target).getPath();if(!androidx.activity.h_2.appendAndIsPrefixOf(new StringBuilder().append(strict(root).getPath()),File.separator,path))throw new IOException("private_restore_path_outside_temp");}public static long copy(InputStream input,OutputStream output,long limit,Guard guard)throws Exception{byte[]buffer=new byte[8192];long copied=0L;for(int read;;){guard.check();read=input.read(buffer);guard.check();if(read==-1)break;copied+=read;if(copied>limit)throw new IOException("private_restore_byte_limit");output.write(buffer,0,read);}return copied;}/** The guard of the one-object manifest read: a fixed-size read has nothing to re-verify. */
 public static void runReadObjectHook(){}
 /** The unpack guard: the caller's check, then the workspace marker is verified again. */
 public static void checkWorkspace(Guard guard,Workspace owner)throws Exception{guard.check();verify(owner);}
 /**
  * readObject() caps the manifest at 4 MiB, decodes it as UTF-8 and accepts a single JSON object
  * with nothing after it. verify() requires the marker to hold exactly the registered 32 bytes.
  * cleanup() accepts only a workspace directly under parent and re-verifies the marker before each
  * child it deletes. It removes the marker and the directory last, then the map entry. remove()
  * recurses depth-first and stops at the first non-canonical path or failed delete.
  */
 public static JSONObject readObject(File file)throws Exception{if(!file.isFile())throw new IOException("private_restore_manifest_missing");try(InputStream input=new FileInputStream(strict(file));ByteArrayOutputStream buffer=new ByteArrayOutputStream()){copy(input,buffer,4L*1024*1024,new StorageGuardAdapter());JSONTokener tokenizer=new JSONTokener(new String(buffer.toByteArray(),StandardCharsets.UTF_8));Object value=tokenizer.nextValue();if(!(value instanceof JSONObject)||tokenizer.nextClean()!=0)throw new IOException("private_restore_manifest_invalid");return(JSONObject)value;}}public static final class Workspace{final File root;final File marker;final byte[] nonce=new byte[32];public Workspace(File root,File marker){this.root=root;this.marker=marker;}}private static Workspace owned(File workspace)throws IOException{Workspace owner=WORKSPACES.get(strict(workspace).getPath());if(owner==null)throw new IOException("private_restore_workspace_not_owned");verify(owner);return owner;}private static void verify(Workspace owner)throws IOException{strict(owner.root);strict(owner.marker);if(!owner.root.isDirectory()||!owner.marker.isFile()||owner.marker.length()!=owner.nonce.length)throw new IOException("private_restore_workspace_replaced");try(InputStream input=new FileInputStream(owner.marker)){for(byte expected:owner.nonce)if(input.read()!=(expected&0xff))throw new IOException("private_restore_workspace_replaced");if(input.read()!=-1)throw new IOException("private_restore_workspace_replaced");}}public static void cleanup(File parent,File workspace)throws IOException{if(workspace==null)return;Workspace owner=owned(workspace);if(!strict(parent).equals(workspace.getAbsoluteFile().getParentFile()))throw new IOException("private_restore_cleanup_not_owned");synchronized(owner){verify(owner);contained(parent,workspace);File[] children=workspace.listFiles();if(children==null)throw new IOException("private_restore_temp_unreadable");for(File child:children){verify(owner);if(!child.equals(owner.marker))remove(child);}verify(owner);if(!owner.marker.delete()||!workspace.delete())throw new IOException("private_restore_temp_cleanup_failed");WORKSPACES.remove(workspace.getAbsolutePath(),owner);}}private static void remove(File file)throws IOException{strict(file);if(file.isDirectory()){File[]children=file.listFiles();if(children==null)throw new IOException("private_restore_temp_unreadable");for(File child:children)remove(child);}if(!file.delete())throw new IOException("private_restore_temp_cleanup_failed");}
 /**
  * The ID that PetIdentity.resolve derives and the manifest's pet_id must both equal trustedPet.
  * If the entity_ids key is present, it must be an object whose pet_id also matches, so a null
  * there fails. A null trustedPet throws at once.
  */
 public static void requireIdentity(File workspace,String trustedPet)throws Exception{if(!trustedPet.equals(PetIdentity.resolve(strict(workspace),"")))throw new IOException("private_restore_identity_conflict");JSONObject manifest=readObject(new File(workspace,"co_create_manifest.json"));if(!trustedPet.equals(manifest.opt("pet_id")))throw new IOException("private_restore_co_identity_conflict");JSONObject ids=manifest.optJSONObject("entity_ids");if(manifest.has("entity_ids")&&(ids==null||!trustedPet.equals(ids.opt("pet_id"))))throw new IOException("private_restore_entity_identity_conflict");}public PrivateShareRestoreSafety(){}
}
