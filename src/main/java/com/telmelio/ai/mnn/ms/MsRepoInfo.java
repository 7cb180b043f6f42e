/*
 * Response of the repository file listing: status fields plus a Data section whose Files give each
 * file's path, revision, size and SHA-256.
 */
package com.telmelio.ai.mnn.ms;

import java.util.List;

public class MsRepoInfo {
    public int Code;
    public String Message;
    public boolean Success;
    public Data Data;

    public static class Data {
        public List<FileInfo> Files;
    }

    public static class FileInfo {
        public String Name;
        public String Path;
        public String Revision;
        public long Size;
        public String Sha256;
    }
}
