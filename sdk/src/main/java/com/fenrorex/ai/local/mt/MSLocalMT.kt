/*
 * Wraps an on-device Translator client behind ITranslate, turning one query and two numeric
 * language ids into a TransResult. Each public translate call maps the ids to language codes and
 * initializes the offline engines the first time a source/target pair is seen. It then translates
 * and maps the client's error code to a reply or null. initList is the shared state: a pair is
 * added before its engines start, dropped on some errors, and cleared entirely when the remote
 * call throws, so the next call for that pair initializes again.
 */
package com.fenrorex.ai.local.mt

import android.content.Context
import android.os.DeadObjectException
import android.os.RemoteException

import com.fenrorex.ai.local.entity.Pair
import com.fenrorex.ai.local.impl.InitManager
import com.fenrorex.device.KeyImpl
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.translate.ITranslate
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.LanguageUtil
import com.microsoft.translator.Error
import com.microsoft.translator.Translator
import com.microsoft.translator.local.TextTranslationResult

import java.util.concurrent.atomic.AtomicBoolean

class MSLocalMT(private val context: Context) : ITranslate {

    /**
     * Assigned in the init block, which runs after apiKey is set, because property initializers
     * and init blocks run in declaration order.
     */
    private var mTranslator: Translator?
    private var apiKey = getKey()
    /**
     * Checked before each translation; when false, translate returns an error result without
     * calling the engine.
     */
    private val bound = AtomicBoolean(true)
    private val initList : MutableList<Pair> = ArrayList()

    private fun getKey(): String{
        return ConfigUtils.getKey(context, 2)?.translate?.key ?: KeyImpl.getMicrosoftTranslateKey()
    }

    override fun retryCount(count: Int) {
    }

    override fun onDestroy() {
        Logger.d("destory local translate")
        mTranslator?.onDestroy()
    }

    /**
     * Checks and records in one step. The first call for (0, 3) finds no match, adds the pair and
     * returns false, so the caller initializes engines. A second call for (0, 3) returns true.
     * Order matters, so (3, 0) is a separate pair.
     */
    private fun isInitPair(fromId: Int, toId: Int): Boolean{
        var isInited = false
        val pair = Pair(fromId, toId)
        if(initList.size > 0)
            for(item in initList){
                if(item.srcLangId == pair.srcLangId && item.dstLangId == pair.dstLangId){
                    isInited = true
                    break
                }
            }
        if(!isInited) initList.add(pair)
        return isInited
    }

    private fun removeInitPair(fromId: Int, toId: Int){
        val pair = Pair(fromId, toId)
        if(initList.size > 0)
            for(item in initList){
                if(item.srcLangId == pair.srcLangId && item.dstLangId == pair.dstLangId){
                    // Breaking right after the removal is required, because continuing a for-each
                    // over the list it just changed would throw ConcurrentModificationException.
                    initList.remove(item)
                    break
                }
            }
    }

    private fun translate(fromLang: String, toLang: String, text: List<String>): TextTranslationResult{
        Logger.i("translate from : $fromLang, to : $toLang")
        val result = try {
            mTranslator?.translate(apiKey,fromLang,toLang,text)
        }catch (e: DeadObjectException){
            Logger.e(e,"local translate exception")
            initList.clear()
            TextTranslationResult(Error.ERROR_OTHER, "local server is dead")
        }catch (e: RemoteException){
            e.printStackTrace()
            initList.clear()
            TextTranslationResult(Error.ERROR_OTHER, e.message)
        }
        return result!!
    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        val textList = arrayListOf(query)
        val fromLang = getLanguage(fromId)
        val toLang = getLanguage(toId)

        return if(bound.get()){
            if(!isInitPair(fromId,toId)){
                var time = System.currentTimeMillis()
                mTranslator?.initializeOfflineEngines(fromLang,toLang)
                Logger.i("init local translate engines : ${System.currentTimeMillis() - time}")
                try {
                    Thread.sleep(100)
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
            val result = translate(fromLang, toLang, textList)
            // A successful result is treated as ERROR_NONE whatever its errorCode field holds.
            val code = if(result.isError) result.errorCode else Error.ERROR_NONE
            val reply = when(code){
                Error.ERROR_NONE-> getResult(result.data)
                Error.ERROR_OTHER->{
                    if(result.errorMessage?.contains("unable to figure appropriate pack info", true) == true){
                        Logger.d("retry reset local translate")
                    }
                    Logger.w("local translate error ${result.errorCode}, ${result.errorMessage}, restart mt")
                    // Dropping the pair makes the next call for these ids initialize the engines
                    // again; the else branch below keeps the pair.
                    removeInitPair(fromId,toId)
                    null
                }
                101->{
                    Logger.d("retry reset local translate")
                    // Only this code also asks InitManager to restart the engine, passing 20,
                    // before the pair is dropped.
                    InitManager.retryMSMT(context, 20)
                    Logger.w("local translate error ${result.errorCode}, ${result.errorMessage}, restart mt")
                    removeInitPair(fromId,toId)
                    null
                }
                Error.ERROR_NOT_BOUND->{
                    Logger.w("local translate error, not bound ${result.errorMessage}")
                    removeInitPair(fromId,toId)
                    null
                }
                else-> {
                    Logger.w("local translate error ${result.errorCode}, ${result.errorMessage}")
                    null
                }
            }
            // reply is null for every error code, and a null errorMessage becomes an empty string.
            TransResult(session,fromLang,toLang,code,result.errorMessage ?: "", reply)
        }else {
            Logger.w("local translate service no bound")
            TransResult(session,fromLang,toLang, 59002, "local service no bound", null)
        }
    }

    /**
     * Wraps each returned string as a Result with the fixed value 1 and nulls elsewhere; null or
     * empty input yields an empty array.
     */
    private fun getResult(response: List<String>?): Array<Result>{
        val results = ArrayList<Result>()
        val count = response?.size ?: 0
        if(count > 0) response?.forEach {
            results.add(Result(null, it, 1, null))
        }
        return results.toTypedArray()
    }

    private fun getLanguage(id: Int): String = LanguageUtil.getMicrosoftMTLang(id)

    init {
        Logger.d("init local translate")
        mTranslator = Translator(context.applicationContext)
    }
}
