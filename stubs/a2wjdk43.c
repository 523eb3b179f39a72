/*
 * Stand-in for the native conversion kernel a2wjdk43, which can't be had here. It is not the
 * kernel and renders nothing: a converted document's bytes are its input bytes. It keeps the
 * parameters, reads the INI file, splits AFP input into documents by its structured fields and
 * hands them back through A2WSDK's callbacks, builds AFP from the documents a reader supplies,
 * and grants no licence: every credit call is refused. It implements the natives of A2WSDK and
 * nothing else, and prints nothing.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include "de_ixmedor_afp2web_A2WSDK.h"

#define SDK( name )	Java_de_ixmedor_afp2web_A2WSDK_##name

/** One kernel parameter: a name, compared ignoring case, and its bytes. */
typedef struct Param
{
	char *sName;
	char *sValue;
	size_t iLength;
	struct Param *pNext;
} Param;

/** A growing block of bytes. */
typedef struct
{
	unsigned char *pbData;
	size_t iSize;
} Buffer;

static Param *pParams = NULL;
static char *sIniPath = NULL;
static jboolean bDocWriter = JNI_FALSE;

/** Appends n bytes to the buffer. */
static void append( Buffer *pBuffer, const void *pData, size_t n )
{
	pBuffer->pbData = realloc( pBuffer->pbData, pBuffer->iSize + n + 1 );
	memcpy( pBuffer->pbData + pBuffer->iSize, pData, n );
	pBuffer->iSize += n;
}

/** Looks up a method of the object's class. */
static jmethodID method( JNIEnv *env, jobject obj, const char *sName, const char *sSignature )
{
	return( (*env)->GetMethodID( env, (*env)->GetObjectClass( env, obj ), sName, sSignature ) );
}

/** Calls a void method; returns -1 when it left an exception pending. */
static int callVoid( JNIEnv *env, jobject obj, const char *sName, const char *sSignature, ... )
{
	va_list args;
	va_start( args, sSignature );
	(*env)->CallVoidMethodV( env, obj, method( env, obj, sName, sSignature ), args );
	va_end( args );
	return( (*env)->ExceptionCheck( env ) ? -1 : 0 );
}

/** Calls a method that returns an object; NULL also when it left an exception pending. */
static jobject callObject( JNIEnv *env, jobject obj, jmethodID mid, ... )
{
	va_list args;
	va_start( args, mid );
	jobject objResult = (*env)->CallObjectMethodV( env, obj, mid, args );
	va_end( args );
	return( (*env)->ExceptionCheck( env ) ? NULL : objResult );
}

/** Records the error through createException and returns -1. */
static int fail( JNIEnv *env, jobject self, int iCode, const char *sFormat, ... )
{
	char sText[4096];
	va_list args;
	va_start( args, sFormat );
	vsnprintf( sText, sizeof( sText ), sFormat, args );
	va_end( args );
	callVoid( env, self, "createException", "(ILjava/lang/String;)V", iCode, (*env)->NewStringUTF( env, sText ) );
	return( -1 );
}

/** A new Java byte array holding n bytes. */
static jbyteArray newBytes( JNIEnv *env, const void *pData, size_t n )
{
	jbyteArray baResult = (*env)->NewByteArray( env, (jsize)n );
	(*env)->SetByteArrayRegion( env, baResult, 0, (jsize)n, (const jbyte *)pData );
	return( baResult );
}

/** A malloc'd copy of a Java string in UTF-8, or NULL for null. */
static char *utf( JNIEnv *env, jstring str )
{
	if( str == NULL ) return( NULL );
	const char *sChars = (*env)->GetStringUTFChars( env, str, NULL );
	char *sResult = strdup( sChars );
	(*env)->ReleaseStringUTFChars( env, str, sChars );
	return( sResult );
}

/* -------- parameters ----------------------------------------------------- */

/** The parameter of that name, ignoring case, or NULL. */
static Param *findParam( const char *sName )
{
	Param *pParam = pParams;
	while( pParam != NULL && strcasecmp( pParam->sName, sName ) != 0 ) pParam = pParam->pNext;
	return( pParam );
}

/** Keeps the value under its name, replacing an earlier one. */
static void setParam( const char *sName, const void *pValue, size_t iLength )
{
	Param *pParam = findParam( sName );
	if( pParam == NULL )
	{
		pParam = calloc( 1, sizeof( Param ) );
		pParam->sName = strdup( sName );
		pParam->pNext = pParams;
		pParams = pParam;
	}
	free( pParam->sValue );
	pParam->sValue = malloc( iLength + 1 );
	memcpy( pParam->sValue, pValue, iLength );
	pParam->sValue[iLength] = '\0';
	pParam->iLength = iLength;
}

/** The parameter's value, or NULL when it is unset or empty. */
static const char *param( const char *sName )
{
	Param *pParam = findParam( sName );
	return( pParam != NULL && pParam->iLength > 0 ? pParam->sValue : NULL );
}

/** Empties the parameters and forgets the INI directory. */
static jint clean( void )
{
	while( pParams != NULL )
	{
		Param *pNext = pParams->pNext;
		free( pParams->sName );
		free( pParams->sValue );
		free( pParams );
		pParams = pNext;
	}
	free( sIniPath );
	sIniPath = NULL;
	return( 0 );
}

/** Cuts white space off both ends of the string. */
static char *trim( char *s )
{
	while( isspace( (unsigned char)*s ) ) s++;
	size_t n = strlen( s );
	while( n > 0 && isspace( (unsigned char)s[n - 1] ) ) s[--n] = '\0';
	return( s );
}

/**
 * Reads the INI file, when one is named or an INI directory is set, each Key=Value line setting
 * that parameter. An INI file that can't be opened leaves nothing behind: A2WSDK calls no clean
 * after a failed init.
 */
static int readIni( JNIEnv *env, jobject self )
{
	const char *sName = param( "IniFilename" );
	char *sPath = NULL;
	if( sName != NULL && strpbrk( sName, "/\\" ) != NULL )
	{
		sPath = strdup( sName );
	}
	else if( sIniPath != NULL )
	{
		asprintf( &sPath, "%s/%s", sIniPath, sName != NULL ? sName : "a2w.ini" );
	}
	if( sPath == NULL ) return( 0 );

	FILE *fIni = fopen( sPath, "r" );
	if( fIni == NULL )
	{
		fail( env, self, -2, "%s: cannot open", sPath );
		free( sPath );
		clean();
		return( -1 );
	}
	char sLine[4096];
	while( fgets( sLine, sizeof( sLine ), fIni ) != NULL )
	{
		char *sKey = trim( sLine );
		char *sEquals = strchr( sKey, '=' );
		if( *sKey == '\0' || strchr( ";#[", *sKey ) != NULL || sEquals == NULL ) continue;
		*sEquals = '\0';
		char *sValue = trim( sEquals + 1 );
		setParam( trim( sKey ), sValue, strlen( sValue ) );
	}
	fclose( fIni );
	free( sPath );
	return( 0 );
}

/** <output directory>/<name>.<extension>, malloc'd. */
static char *outputPath( const char *sName )
{
	const char *sDirectory = param( "OutputFilePath" );
	char *sExtension = strdup( param( "OutputFormat" ) != NULL ? param( "OutputFormat" ) : "pdf" );
	for( char *p = sExtension; *p != '\0'; p++ ) *p = tolower( (unsigned char)*p );
	char *sPath = NULL;
	asprintf( &sPath, "%s/%s.%s", sDirectory != NULL ? sDirectory : ".", sName, sExtension );
	free( sExtension );
	return( sPath );
}

/* -------- files and streams ---------------------------------------------- */

/** Reads the whole file into the buffer; -2 when it can't be opened. */
static int readFile( JNIEnv *env, jobject self, const char *sPath, Buffer *pBuffer )
{
	FILE *fIn = fopen( sPath, "rb" );
	if( fIn == NULL ) return( fail( env, self, -2, "%s: cannot open", sPath ) );
	char acChunk[8192];
	size_t n;
	while( ( n = fread( acChunk, 1, sizeof( acChunk ), fIn ) ) > 0 ) append( pBuffer, acChunk, n );
	fclose( fIn );
	return( 0 );
}

/** Writes the bytes to the file, created or replaced; -4 when it can't be written. */
static int writeFile( JNIEnv *env, jobject self, const char *sPath, const unsigned char *pbData, size_t n )
{
	FILE *fOut = fopen( sPath, "wb" );
	if( fOut == NULL || fwrite( pbData, 1, n, fOut ) != n || fclose( fOut ) != 0 )
	{
		return( fail( env, self, -4, "%s: cannot write", sPath ) );
	}
	return( 0 );
}

/** Reads the Java input stream to its end into the buffer. */
static int readStream( JNIEnv *env, jobject is, Buffer *pBuffer )
{
	jmethodID midRead = method( env, is, "read", "([BII)I" );
	jbyteArray baChunk = (*env)->NewByteArray( env, 8192 );
	jbyte abChunk[8192];
	jint n;
	while( ( n = (*env)->CallIntMethod( env, is, midRead, baChunk, 0, 8192 ) ) >= 0 )
	{
		if( (*env)->ExceptionCheck( env ) ) return( -1 );
		(*env)->GetByteArrayRegion( env, baChunk, 0, n, abChunk );
		append( pBuffer, abChunk, n );
	}
	return( (*env)->ExceptionCheck( env ) ? -1 : 0 );
}

/** Writes the bytes to the Java output stream. */
static int writeStream( JNIEnv *env, jobject os, const unsigned char *pbData, size_t n )
{
	return( callVoid( env, os, "write", "([BII)V", newBytes( env, pbData, n ), 0, (jint)n ) );
}

/* -------- check-in: documents handed on ---------------------------------- */

/** Calls addDocumentIndex( name, value ) for the TLE's triplets 0x02 and 0x36. */
static int addIndex( JNIEnv *env, jobject self, const unsigned char *pbData, size_t n )
{
	jbyteArray baName = NULL, baValue = NULL;
	size_t i = 0;
	while( i + 2 <= n && pbData[i] >= 2 && i + pbData[i] <= n )
	{
		if( pbData[i] >= 4 && pbData[i + 1] == 0x02 ) baName = newBytes( env, pbData + i + 4, pbData[i] - 4 );
		if( pbData[i] >= 4 && pbData[i + 1] == 0x36 ) baValue = newBytes( env, pbData + i + 4, pbData[i] - 4 );
		i += pbData[i];
	}
	if( baName == NULL ) return( 0 );
	return( callVoid( env, self, "addDocumentIndex", "([B[B)V", baName, baValue ) );
}

/**
 * Hands on the documents of the input. Input that doesn't start with 0x5A is one document;
 * otherwise each document runs from a Begin Document through the next End Document field.
 */
static int handOn( JNIEnv *env, jobject self, const unsigned char *pbData, size_t n )
{
	jmethodID midHandle = method( env, self, "handleDocument", "([B)I" );
	if( n == 0 || pbData[0] != 0x5A )
	{
		(*env)->CallIntMethod( env, self, midHandle, newBytes( env, pbData, n ) );
		return( (*env)->ExceptionCheck( env ) ? -1 : 0 );
	}
	size_t iOffset = 0, iBegin = 0;
	int bInDocument = 0, iPages = 0, iNop = 0, iRet = 0;
	while( iOffset < n && iRet == 0 )
	{
		if( pbData[iOffset] != 0x5A )
		{
			iOffset++;
			continue;
		}
		size_t iLength = iOffset + 3 <= n ? ( pbData[iOffset + 1] << 8 ) | pbData[iOffset + 2] : 0;
		if( iLength < 8 || iOffset + iLength + 1 > n )
		{
			return( fail( env, self, -3, "truncated structured field at offset %zu", iOffset ) );
		}
		long lType = ( pbData[iOffset + 3] << 16 ) | ( pbData[iOffset + 4] << 8 ) | pbData[iOffset + 5];
		const unsigned char *pbField = pbData + iOffset + 9;
		size_t iFieldLength = iLength - 8;
		char sText[32];
		iOffset += iLength + 1;
		(*env)->PushLocalFrame( env, 16 );

		if( lType == 0xD3A8A8 )
		{
			iBegin = iOffset - iLength - 1;
			bInDocument = 1;
			iPages = 0;
		}
		else if( lType == 0xD3A8AF )
		{
			iPages++;
		}
		else if( lType == 0xD3A090 )
		{
			iRet = addIndex( env, self, pbField, iFieldLength );
		}
		else if( lType == 0xD3EEEE )
		{
			snprintf( sText, sizeof( sText ), "nop%d", ++iNop );
			iRet = callVoid( env, self, "addUserData", "(Ljava/lang/String;[B)V", (*env)->NewStringUTF( env, sText ), newBytes( env, pbField, iFieldLength ) );
		}
		else if( lType == 0xD3A9A8 && bInDocument )
		{
			snprintf( sText, sizeof( sText ), "%d", iPages );
			iRet = callVoid( env, self, "addDocumentProperty", "([B[B)V", newBytes( env, "Pages", 5 ), newBytes( env, sText, strlen( sText ) ) );
			if( iRet == 0 ) (*env)->CallIntMethod( env, self, midHandle, newBytes( env, pbData + iBegin, iOffset - iBegin ) );
			iRet = (*env)->ExceptionCheck( env ) ? -1 : 0;
			bInDocument = 0;
			iNop = 0;
		}
		(*env)->PopLocalFrame( env, NULL );
	}
	if( iRet == 0 ) iRet = callVoid( env, self, "cleanIndexList", "()V" );
	if( iRet == 0 ) iRet = callVoid( env, self, "cleanUserDataList", "()V" );
	if( iRet == 0 ) iRet = callVoid( env, self, "cleanDocumentProperties", "()V" );
	return( iRet );
}

/* -------- check-out: AFP built from documents ------------------------------ */

/** Appends one TLE field of the index's name and value. */
static void appendIndex( Buffer *pBuffer, const char *sName, const char *sValue )
{
	size_t iName = strlen( sName ), iValue = sValue != NULL ? strlen( sValue ) : 0;
	size_t iLength = 8 + 4 + iName + ( sValue != NULL ? 4 + iValue : 0 );
	unsigned char abHead[] = { 0x5A, iLength >> 8, iLength & 0xFF, 0xD3, 0xA0, 0x90, 0, 0, 0 };
	unsigned char abName[] = { 4 + iName, 0x02, 0x0B, 0x00 };
	unsigned char abValue[] = { 4 + iValue, 0x36, 0x00, 0x00 };
	append( pBuffer, abHead, sizeof( abHead ) );
	append( pBuffer, abName, sizeof( abName ) );
	append( pBuffer, sName, iName );
	if( sValue == NULL ) return;
	append( pBuffer, abValue, sizeof( abValue ) );
	append( pBuffer, sValue, iValue );
}

/** For each name, the reader's document: its indices as TLE fields, then its input data. */
static int buildAll( JNIEnv *env, jobject self, jobjectArray names, Buffer *pBuffer )
{
	jclass clsDocument = (*env)->FindClass( env, "de/ixmedor/afp2web/A2WDocumentObject" );
	jmethodID midRead = method( env, self, "readDocument", "(Ljava/lang/String;)Lde/ixmedor/afp2web/A2WDocumentObject;" );
	jmethodID midFirst = (*env)->GetMethodID( env, clsDocument, "getFirstIndex", "()Lde/ixmedor/afp2web/A2WIndex;" );
	jmethodID midNext = (*env)->GetMethodID( env, clsDocument, "getNextIndex", "()Lde/ixmedor/afp2web/A2WIndex;" );
	jmethodID midData = (*env)->GetMethodID( env, clsDocument, "getInputStreamData", "()[B" );
	jclass clsIndex = (*env)->FindClass( env, "de/ixmedor/afp2web/A2WIndex" );
	jmethodID midName = (*env)->GetMethodID( env, clsIndex, "getName", "()Ljava/lang/String;" );
	jmethodID midValue = (*env)->GetMethodID( env, clsIndex, "getValue", "()Ljava/lang/String;" );
	jsize iCount = (*env)->GetArrayLength( env, names );
	for( jsize i = 0; i < iCount; i++ )
	{
		(*env)->PushLocalFrame( env, 16 );
		jstring strName = (*env)->GetObjectArrayElement( env, names, i );
		jobject objDocument = callObject( env, self, midRead, strName );
		if( (*env)->ExceptionCheck( env ) ) return( -1 );
		if( objDocument == NULL )
		{
			char *sName = utf( env, strName );
			int iRet = fail( env, self, -6, "%s: no document", sName != NULL ? sName : "null" );
			free( sName );
			return( iRet );
		}
		for( jobject objIndex = callObject( env, objDocument, midFirst ); objIndex != NULL; objIndex = callObject( env, objDocument, midNext ) )
		{
			jstring strIndexName = callObject( env, objIndex, midName );
			jstring strIndexValue = (*env)->ExceptionCheck( env ) ? NULL : callObject( env, objIndex, midValue );
			if( (*env)->ExceptionCheck( env ) ) return( -1 );
			char *sName = utf( env, strIndexName ), *sValue = utf( env, strIndexValue );
			if( sName != NULL ) appendIndex( pBuffer, sName, sValue );
			free( sName );
			free( sValue );
		}
		jbyteArray baData = (*env)->ExceptionCheck( env ) ? NULL : callObject( env, objDocument, midData );
		if( (*env)->ExceptionCheck( env ) ) return( -1 );
		if( baData != NULL )
		{
			jsize iSize = (*env)->GetArrayLength( env, baData );
			jbyte *pbData = (*env)->GetByteArrayElements( env, baData, NULL );
			append( pBuffer, pbData, iSize );
			(*env)->ReleaseByteArrayElements( env, baData, pbData, JNI_ABORT );
		}
		(*env)->PopLocalFrame( env, NULL );
	}
	return( 0 );
}

/* -------- the natives of A2WSDK ------------------------------------------- */

JNIEXPORT jstring JNICALL SDK( getVersion )( JNIEnv *env, jobject self )
{
	return( (*env)->NewStringUTF( env, "4.3 stand-in" ) );
}

JNIEXPORT jstring JNICALL SDK( getVersionAll )( JNIEnv *env, jobject self )
{
	return( (*env)->NewStringUTF( env, "a2wjdk43 4.3 stand-in: a stand-in for the conversion kernel that renders nothing" ) );
}

JNIEXPORT jstring JNICALL SDK( getUniqueSystemId )( JNIEnv *env, jobject self )
{
	char sId[32];
	snprintf( sId, sizeof( sId ), "%08lx", (unsigned long)gethostid() & 0xFFFFFFFFUL );
	return( (*env)->NewStringUTF( env, param( "Macid" ) != NULL ? param( "Macid" ) : sId ) );
}

JNIEXPORT void JNICALL SDK( setIniPath )( JNIEnv *env, jobject self, jstring strIniPath, jstring strCharsetName )
{
	free( sIniPath );
	sIniPath = utf( env, strIniPath );
}

JNIEXPORT jint JNICALL SDK( setParameter )( JNIEnv *env, jobject self, jstring strOption, jbyteArray baValue )
{
	char *sName = utf( env, strOption );
	jsize iLength = baValue != NULL ? (*env)->GetArrayLength( env, baValue ) : 0;
	char *sValue = malloc( iLength + 1 );
	if( iLength > 0 ) (*env)->GetByteArrayRegion( env, baValue, 0, iLength, (jbyte *)sValue );
	setParam( sName, sValue, iLength );
	free( sValue );
	free( sName );
	return( 0 );
}

JNIEXPORT jbyteArray JNICALL SDK( getParameter )( JNIEnv *env, jobject self, jstring strOption )
{
	char *sName = utf( env, strOption );
	Param *pParam = findParam( sName );
	free( sName );
	return( pParam != NULL ? newBytes( env, pParam->sValue, pParam->iLength ) : newBytes( env, "", 0 ) );
}

/* Each init reads the INI file, each clean empties the parameters: they differ only in name. */
#define INIT( name )	JNIEXPORT jint JNICALL SDK( name )( JNIEnv *env, jobject self ) { return( readIni( env, self ) ); }
#define CLEAN( name )	JNIEXPORT jint JNICALL SDK( name )( JNIEnv *env, jobject self ) { return( clean() ); }

INIT( initAFP2webAndSetErrorHandler )
INIT( initTIFF2PDFAndSetErrorHandler )
INIT( initAFP2webFileAndSetErrorHandler )
INIT( initCheckInAndSetErrorHandler )
INIT( initCheckOutAndSetErrorHandler )
CLEAN( cleanAFP2web )
CLEAN( cleanTIFF2PDF )
CLEAN( cleanAFP2webFile )
CLEAN( cleanAFP2webStream )
CLEAN( cleanCheckIn )
CLEAN( cleanCheckOut )

JNIEXPORT jint JNICALL SDK( initAFP2webStreamAndSetErrorHandler )( JNIEnv *env, jobject self, jboolean bDW )
{
	bDocWriter = bDW;
	return( readIni( env, self ) );
}

JNIEXPORT jint JNICALL SDK( afp2web )( JNIEnv *env, jobject self, jlong lOutputFormat, jobject bais, jobject baos )
{
	Buffer buffer = { NULL, 0 };
	int iRet = readStream( env, bais, &buffer );
	if( iRet == 0 && buffer.iSize == 0 ) iRet = fail( env, self, -1, "no input data" );
	if( iRet == 0 ) iRet = writeStream( env, baos, buffer.pbData, buffer.iSize );
	free( buffer.pbData );
	return( iRet );
}

JNIEXPORT jint JNICALL SDK( parse )( JNIEnv *env, jobject self, jstring strAFPInputFile )
{
	Buffer buffer = { NULL, 0 };
	char *sFile = utf( env, strAFPInputFile );
	int iRet = readFile( env, self, sFile, &buffer );
	if( iRet == 0 ) iRet = handOn( env, self, buffer.pbData, buffer.iSize );
	free( sFile );
	free( buffer.pbData );
	return( iRet );
}

JNIEXPORT jint JNICALL SDK( afp2web_1f )( JNIEnv *env, jobject self, jobjectArray files )
{
	int iRet = 0;
	for( jsize i = 0; iRet == 0 && i < (*env)->GetArrayLength( env, files ); i++ )
	{
		Buffer buffer = { NULL, 0 };
		char *sFile = utf( env, (*env)->GetObjectArrayElement( env, files, i ) );
		iRet = readFile( env, self, sFile, &buffer );
		if( iRet == 0 )
		{
			char *sName = sFile;
			for( char *p = sFile; *p != '\0'; p++ ) if( *p == '/' || *p == '\\' ) sName = p + 1;
			char *sDot = strrchr( sName, '.' );
			if( sDot != NULL && sDot > sName ) *sDot = '\0';
			char *sPath = outputPath( sName );
			iRet = writeFile( env, self, sPath, buffer.pbData, buffer.iSize );
			free( sPath );
		}
		free( sFile );
		free( buffer.pbData );
	}
	return( iRet );
}

JNIEXPORT jint JNICALL SDK( afp2web_1s )( JNIEnv *env, jobject self, jobject isPrim, jobject isSec, jobject isTert, jobject isQuart )
{
	Buffer buffer = { NULL, 0 };
	int iRet = readStream( env, isPrim, &buffer );
	if( iRet == 0 && bDocWriter )
	{
		iRet = handOn( env, self, buffer.pbData, buffer.iSize );
	}
	else if( iRet == 0 )
	{
		char *sSpoolname = utf( env, callObject( env, self, method( env, self, "getActiveSpoolname", "()Ljava/lang/String;" ) ) );
		char *sPath = outputPath( sSpoolname != NULL ? sSpoolname : "stream" );
		iRet = writeFile( env, self, sPath, buffer.pbData, buffer.iSize );
		free( sPath );
		free( sSpoolname );
	}
	free( buffer.pbData );
	return( iRet );
}

JNIEXPORT jint JNICALL SDK( tiff2pdf )( JNIEnv *env, jobject self, jobjectArray files, jobject baos )
{
	Buffer buffer = { NULL, 0 };
	int iRet = 0;
	for( jsize i = 0; iRet == 0 && i < (*env)->GetArrayLength( env, files ); i++ )
	{
		Buffer file = { NULL, 0 };
		char *sFile = utf( env, (*env)->GetObjectArrayElement( env, files, i ) );
		iRet = readFile( env, self, sFile, &file );
		if( iRet == 0 && ( file.iSize < 4 || ( memcmp( file.pbData, "II*\0", 4 ) != 0 && memcmp( file.pbData, "MM\0*", 4 ) != 0 ) ) )
		{
			iRet = fail( env, self, -5, "%s: not a TIFF file", sFile );
		}
		if( iRet == 0 ) append( &buffer, file.pbData, file.iSize );
		free( sFile );
		free( file.pbData );
	}
	if( iRet == 0 ) iRet = writeStream( env, baos, buffer.pbData, buffer.iSize );
	free( buffer.pbData );
	return( iRet );
}

JNIEXPORT jint JNICALL SDK( build___3Ljava_lang_String_2Ljava_lang_String_2 )( JNIEnv *env, jobject self, jobjectArray names, jstring strStreamName )
{
	Buffer buffer = { NULL, 0 };
	int iRet = buildAll( env, self, names, &buffer );
	if( iRet == 0 )
	{
		char *sStreamName = utf( env, strStreamName );
		iRet = writeFile( env, self, sStreamName, buffer.pbData, buffer.iSize );
		free( sStreamName );
	}
	free( buffer.pbData );
	return( iRet );
}

JNIEXPORT jint JNICALL SDK( build___3Ljava_lang_String_2Ljava_io_ByteArrayOutputStream_2 )( JNIEnv *env, jobject self, jobjectArray names, jobject baos )
{
	Buffer buffer = { NULL, 0 };
	int iRet = buildAll( env, self, names, &buffer );
	if( iRet == 0 ) iRet = writeStream( env, baos, buffer.pbData, buffer.iSize );
	free( buffer.pbData );
	return( iRet );
}

/* -------- credits: licence handling, always refused ------------------------- */

#define REFUSE( name )	JNIEXPORT jlong JNICALL SDK( name )( JNIEnv *env, jobject self, jstring strStreamName ) \
	{ return( fail( env, self, -10, "credits need a licensed kernel" ) ); }

REFUSE( afp2web_1createCredit )
REFUSE( afp2web_1importCredit )
REFUSE( afp2web_1exportCredit )
REFUSE( afp2web_1displayCredit )
