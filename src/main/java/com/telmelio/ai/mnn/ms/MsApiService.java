/*
 * Retrofit endpoint that fetches a model repository's file listing by group and path, parsed into
 * MsRepoInfo.
 */
package com.telmelio.ai.mnn.ms;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface MsApiService {
    @GET("api/v1/models/{modelGroup}/{modelPath}/repo/files")
    Call<MsRepoInfo> getModelFiles(
        @Path("modelGroup") String modelGroup,
        @Path("modelPath") String modelPath
    );
}
