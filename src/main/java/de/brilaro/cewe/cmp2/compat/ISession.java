package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.httpclient.HTTPBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * A signed-in session with the cloud as the projects and photos code uses it, with the errors as
 * DSErr. Changes of a project go with the lock the given project carries; a project that carries
 * none is locked for just that change.
 */
public interface ISession {

	Result<CMPProject, DSErr> getProject(String projectId);

	Result<List<CMPProject>, DSErr> getProjects();

	/**
	 * Creates the project; the returned project carries its lock.
	 */
	Result<CMPProject, DSErr> createProject(CMPNewProject project);

	Result<None, DSErr> deleteProject(CMPProject project);

	/**
	 * Takes the project's lock; a lock held elsewhere gives ResourceLocked.
	 */
	Result<CMPProject, DSErr> lock(CMPProject project);

	/**
	 * Takes the project's lock, also from someone else holding it.
	 */
	Result<CMPProject, DSErr> forceLock(CMPProject project);

	/**
	 * Gives the lock the project carries back.
	 */
	Result<None, DSErr> deleteLock(CMPProject project);

	/**
	 * Tells how far the project's upload is (0..1) and whether it may be downloaded meanwhile.
	 */
	Result<CMPProject, DSErr> updateUploadPercent(CMPProject project, float percent, CMPNewProject.OpsOrderData opsOrderData, boolean downloadable);

	Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String title, String clientMetaInfo, CMPNewProject.OpsOrderData opsOrderData);

	Result<CMPProject, DSErr> updateMetaInfo(CMPProject project, String title, String productDescription, String clientMetaInfo, CMPNewProject.OpsOrderData opsOrderData);

	Result<List<CMPFile>, DSErr> getFiles(CMPProject project);

	<T> Result<CMPFile, DSErr> upload(CMPProject project, String title, String format, String version, String contentType, HTTPBody.MultipartStreamProducer<T> producer, long size, String orderId);

	/**
	 * Uploads the file and removes the files of the same title it replaces.
	 */
	<T> Result<CMPFile, DSErr> replace(CMPProject project, String title, String format, String version, String contentType, HTTPBody.MultipartStreamProducer<T> producer, long size, String orderId);

	<Res> Result<Res, DSErr> readFile(CMPProject project, String fileId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer);

	/**
	 * Reads the project's (first) preview image; ResourceNotFound when it has none.
	 */
	<Res> Result<Res, DSErr> getPreview(CMPProject project, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer);

	/**
	 * The account's photos whose field has one of the values.
	 */
	Result<List<CMPPhoto>, DSErr> search(String field, List<String> values);

	Result<List<CMPPhoto>, DSErr> search(String field, String value);

	Result<CMPPhoto, DSErr> getDetailedPhoto(String photoId);

	Result<List<CMPPhoto>, DSErr> listConnectedMedia(CMPProject project);

	Result<None, DSErr> connectMedia(CMPProject project, List<String> photoIds);

	Result<CMPPartialUpload, DSErr> uploadMedia(CMPProject project, String name, InputStream in, long size, CMPNewProject.OpsOrderData opsOrderData);

	/**
	 * The name the photo had on the device it came from, null if the cloud does not know it.
	 */
	String tryGuessOriginalFilename(CMPPhoto photo);

	/**
	 * Replaces the project's preview picture.
	 */
	Result<None, DSErr> updatePreview(CMPProject project, InputStream in, long size);

	/**
	 * Links the shop (XTCI) session with the signed-in account.
	 */
	Result<None, DSErr> connectXTCISession(String xtciSession);
}
