/*
 * Wraps a native voice-activity detector loaded from libsbm.so. open() creates the native
 * instance, reads the model file into memory and chooses the output type. detect() is then fed
 * 16-bit PCM chunks and drains the detected speech back from the native side. That speech is
 * sliced into 160-sample blocks, queued, and passed to the listener as arrays of bufferSize
 * samples, with start and end callbacks around each segment. Most wrappers pass the shared handle
 * nativeId, which is 0 before open() and after close(). Calls run open(), then detect()
 * repeatedly, then close(); ResetSBM() returns the Java-side state to waiting after each segment.
 */
package sbm;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;

public class Sbm {
    private static final String TAG = "SBM";

    // 通知ブロックの処理単位（サンプル数）
    private static final int VAD_UNIT = 32 * 5;
    // ログ出力する内部バッファ長の VADウィンドウに対する倍率
    private static final int MULTIPLE_VAD_WINDOW = 2;

    static {
        // ライブラリ読み込み（libsbm.so）
        System.loadLibrary("sbm");
    }

    private String modelPath;   // SBM Earth モデルファイル
    private OnSbmDetectListener listener;   // 区間検出リスナ

    private int mode;           // SBM Earth モード
    private boolean useMmse;    // true: MMSE音声検出、false：観測音声検出

    // 一度に読み込む音声データのサイズ（サンプル数）
    private int bufferSize;

    /**
     * Derived once in the constructor as bufferSize / 160, rounded down, so a bufferSize of 1600
     * gives 10; detect() emits one listener array each time this many blocks are queued.
     */
    private int blockCount;      // 通知単位のブロック数
    // SBM Earth インスタンスNativeポインタ ※ JNIへ渡すコンテキスト。
    private long nativeId;

    // SBM Earth モデルバイナリデータ
    private byte[] modelData;


    // 検出ステータス（0:未初期化, 1:検出待ち, 2:検出中, 3:検出完了, 4:終了）
    private int status = 0;

    /**
     * Only logs and delegates to the constructor; nothing native exists until open() is called.
     */
    public static Sbm createInstance(String modelPath, int mode, boolean useMmse, int detectBufferSize) throws Exception {
        Log.d(TAG, "createInstance()");

        return new Sbm(modelPath, mode, useMmse, detectBufferSize);
    }

    /**
     * Stores settings only; nativeId starts at 0, which lets open() pass its already-started
     * check, and readBuffer stays unallocated until open().
     */
    public Sbm(String modelPath, int mode, boolean useMmse, int bufferSize) {
        // 引数のインスタンスをメンバに移す。
        this.modelPath = modelPath;
        this.mode = mode;
        this.useMmse = useMmse;
        this.bufferSize = bufferSize;

        // bufferSize を VAD_UNIT 単位のブロック数に換算
        blockCount = this.bufferSize / VAD_UNIT;
        this.nativeId = 0;
        this.processedBytes = 0;
        this.chunkCount = 0;
    }

    /**
     * detect() invokes this listener directly for every callback, so it has to be set before audio
     * is fed.
     */
    public void setOnSbmDetectListener(OnSbmDetectListener listener) {
        this.listener = listener;
    }

    /**
     * 区間検出初期化。
     * 内部でモデル読み込み＆SBM Earth開始。
     *
     * @throws Exception 開始済み、またはモデルファイルの読み込みに失敗した場合
     */
    public void open() throws Exception {
        // A nonzero handle means a native instance is live; close() sets it back to 0, so open()
        // can run again after close().
        if (this.nativeId != 0) {
            throw new Exception("既に区間検出を開始しています。");
        }

        // The native instance exists from here on, which is why each failure path below calls
        // close() before throwing; close() releases it and sets status to 4.
        BeginSBM();

        // VAD Modelを読み込む
        File modelFile = new File(this.modelPath);
        if (!modelFile.exists()) {
            // モデルファイルが存在しない
            this.close();
            throw new Exception("モデルファイル " + this.modelPath + " が存在しません。");
        }

        // モデルファイル読み込み
        int size = (int) modelFile.length();
        this.modelData = new byte[size];
        FileInputStream is = new FileInputStream(this.modelPath);
        int readSize = is.read(this.modelData);
        if (readSize != size) {
            // 読み込み失敗
            is.close();
            this.close();
            throw new Exception("モデルファイル " + this.modelPath + " の読み込みに失敗しました。");
        }
        is.close();

        // The model bytes go to the native instance together with the chosen mode; the parameters
        // set and read below apply to the instance configured here.
        this.SetSBMMode(this.mode, this.modelData, size);

        // 出力設定
        if (this.useMmse == false) {
            // 観測音声検出
            this.setStringParameter("VAD:Output", "OBS_WAV");
            this.setRealParameter("GMMW:NScale", 1.0);
        } else {
            // MMSE音声検出
            this.setStringParameter("VAD:Output", "MMSE_WAV");
            this.setRealParameter("GMMW:NScale", 0.2);
        }

        // 設定を見てみる……
        Log.d(TAG, "環境変数値");

        // These reads only log the current native values and change nothing.
        Log.d(TAG, String.format("SBM:HeadMargin = %d", this.GetSBMVariable("SBM:HeadMargin")));
        Log.d(TAG, String.format("SBM:TailMargin = %d", this.GetSBMVariable("SBM:TailMargin")));
        Log.d(TAG, String.format("SBM:MaxGap = %d", this.GetSBMVariable("SBM:MaxGap")));
        Log.d(TAG, String.format("SBM:Majority = %d", this.GetSBMVariable("SBM:Majority")));
        Log.d(TAG, String.format("SBM:MajorityFrames = %d", this.GetSBMVariable("SBM:MajorityFrames")));
        Log.d(TAG, String.format("SBM:MajorityVotes = %d", this.GetSBMVariable("SBM:MajorityVotes")));
        Log.d(TAG, String.format("SBM:MajorityFrames_Pause = %d", this.GetSBMVariable("SBM:MajorityFrames_Pause")));
        Log.d(TAG, String.format("SBM:MajorityVotes_Pause = %d", this.GetSBMVariable("SBM:MajorityVotes_Pause")));
        Log.d(TAG, String.format("SBM:StartFromBeginning = %d", this.GetSBMVariable("SBM:StartFromBeginning")));

        Log.d(TAG, String.format("FE:SampFreq = %f", this.getRealParameter("FE:SampFreq")));
        Log.d(TAG, String.format("FE:FramePts = %d", this.getIntParameter("FE:FramePts")));
        Log.d(TAG, String.format("FE:ShiftPts = %d", this.getIntParameter("FE:ShiftPts")));
        Log.d(TAG, String.format("FE:PreEmp = %f", this.getRealParameter("FE:PreEmp")));
        Log.d(TAG, String.format("FE:NumChan = %d", this.getIntParameter("FE:NumChan")));
        Log.d(TAG, String.format("FE:NumFFT = %d", this.getIntParameter("FE:NumFFT")));
        Log.d(TAG, String.format("FE:NumFB = %d", this.getIntParameter("FE:NumFB")));

        Log.d(TAG, String.format("PKF:InitFrame = %d", this.getIntParameter("PKF:InitFrame")));
        Log.d(TAG, String.format("PKF:DrvVar = %f", this.getRealParameter("PKF:DrvVar")));
        Log.d(TAG, String.format("PKF:CumR = %f", this.getRealParameter("PKF:CumR")));

        Log.d(TAG, String.format("VAD:ProbN2S = %f", this.getRealParameter("VAD:ProbN2S")));
        Log.d(TAG, String.format("VAD:ProbS2N = %f", this.getRealParameter("VAD:ProbS2N")));
        Log.d(TAG, String.format("VAD:Threshold = %f", this.getRealParameter("VAD:Threshold")));
        Log.d(TAG, String.format("VAD:FilLen = %d", this.getIntParameter("VAD:FilLen")));
        Log.d(TAG, String.format("VAD:MaxSDuration = %d", this.getIntParameter("VAD:MaxSDuration")));

        Log.d(TAG, String.format("VAD:MaxNDuration = %d", this.getIntParameter("VAD:MaxNDuration")));
        Log.d(TAG, String.format("VAD:MaxGap = %d", this.getIntParameter("VAD:MaxGap")));
        Log.d(TAG, String.format("VAD:Output = %s", this.getStringParameter("VAD:Output")));
        Log.d(TAG, String.format("GMMW:NScale = %f", this.getRealParameter("GMMW:NScale")));
        Log.d(TAG, String.format("GMMW:Forget = %f", this.getRealParameter("GMMW:Forget")));

        Log.d(TAG, String.format("SBM:VADUnit = %d", this.GetSBMVariable("SBM:VADUnit")));

        // 内部バッファ長 = VADウィンドウの倍数
        int headMargin = this.GetSBMVariable("SBM:HeadMargin");
        int maxGap = this.GetSBMVariable("SBM:MaxGap");
        int majority = this.GetSBMVariable("SBM:Majority");
        int shiftPts = this.getIntParameter("FE:ShiftPts");
        int maxSDuration = this.getIntParameter("VAD:MaxSDuration");
        int vadUnit = this.GetSBMVariable("SBM:VADUnit");
        int majorityDuration = (majority == 1) ? 0 : maxSDuration;
        int windowSize = shiftPts * (headMargin + maxGap + vadUnit + majorityDuration);

        // The computed length is only logged; no buffer is sized from it.
        Log.d(TAG, String.format("内部バッファ長 = %d (Samples)", MULTIPLE_VAD_WINDOW * windowSize));

        // 読み込みバッファは一度に読み込むサイズ分を確保
        this.readBuffer = new short[this.bufferSize];

        // Status 1 means waiting for speech; detect() relies on readBuffer holding bufferSize
        // samples, which matches the byte count it passes to ReadSBM.
        this.status = 1;
    }

    /**
     * 区間検出を終了する。
     * 内部でSBM Earthを終了する。
     */
    public void close() {
        // Delegates to EndSBM, which ignores repeat calls once the handle is zero.
        this.EndSBM();
    }

    /**
     * Speech区間検出開始からの処理済みバイト数。
     */
    private int processedBytes;

    /**
     * チャンク数(デバッグ用)。
     */
    private int chunkCount;

    /**
     * リスナ通知用のブロックバッファ。
     * VAD_UNIT サンプル単位のブロックを保持する。
     */
    private final LinkedList<short[]> notifyBuffer = new LinkedList<>();

    /**
     * SBM Earth読み込みバッファ。
     */
    private short[] readBuffer;

    /**
     * 区間検出を処理する。
     *
     * @param pcmBinary 入力音声データ
     */
    public void detect(short[] pcmBinary) throws Exception {
        // Status 4 follows close(). Status 3 is held only while onDetectEndPoint runs, because
        // ResetSBM sets 1 right after, so this check rejects calls made after close() or from
        // inside that callback.
        if (this.status == 3 || this.status == 4) {
            Log.d(TAG, "invalid status: " + this.status);
            return;
        }

        // Null input is ignored without feeding or draining the native side.
        if (pcmBinary == null) {
            return;
        }

        // SBM Earthに音声データを入力
        int result = this.DetectSBM(pcmBinary, pcmBinary.length * 2);
        // The native side takes a byte count, two per sample; any nonzero result becomes an
        // Exception carrying the native error id and message.
        if (result != 0) {
            // エラー発生。
            String errMsg = String.format("DetectSBM ErrId = %d, %s", this.GetSBMLastError(), this.GetSBMLastErrorMessage());
            throw new Exception("区間検出に失敗しました。 " + errMsg);
        }

        // 検出されたチャンクを取得
        while (true) {
            // Each pass asks for up to bufferSize samples, given in bytes. Draining goes on until
            // the native side reports nothing pending (0), the end of a segment (-1) or an error
            // (-2).
            int size = this.ReadSBM(this.readBuffer, this.bufferSize * 2);
            if (size > 0) {
                // 検出された場合

                if (this.status != 2) {
                    // Fires once per segment: status is not 2 on the first positive read after
                    // open() or after ResetSBM().
                    this.listener.onDetectStartPoint();
                }

                // A short read is still processed; its last block is zero-padded below.
                if (size != this.bufferSize * 2) {
                    // 読み込みサイズが想定と一致しない場合はログ出力のみ
                    Log.w(TAG, "not match : read size => " + size);
                }

                this.status = 2;

                // 読み込んだ音声をVAD_UNITサンプル単位で切り取り、Notifyバッファに積む。
                int startIndex = 0;
                // ReadSBM returns bytes, so size / 2 is the sample count; every pass copies one
                // VAD_UNIT block of 160 samples, and a last block that the read leaves short is
                // padded with zeros.
                while (startIndex < size / 2) {
                    short[] block = new short[VAD_UNIT];
                    System.arraycopy(this.readBuffer, startIndex, block, 0, Math.min(VAD_UNIT, size / 2 - startIndex));
                    this.notifyBuffer.add(block);

                    startIndex = startIndex + VAD_UNIT;
                }

                // 音声が検出され、かつ、Notifyバッファ個数が指定個数を超えた場合は通知リスナーを呼び出す。
                while (this.notifyBuffer.size() >= this.blockCount) {
                    // Each array is bufferSize long but only blockCount * 160 samples are copied
                    // in, so with a bufferSize that is not a multiple of 160 the tail stays zero.
                    // Blocks beyond a full group stay queued for later reads.
                    short[] speech = new short[bufferSize]; // リスナへ通知するバッファ。

                    for(int i = 0; i < this.blockCount; i++) {
                        short[] block = this.notifyBuffer.poll();
                        System.arraycopy(block, 0, speech, (i * VAD_UNIT) , VAD_UNIT);
                    }
                    // A fresh array is allocated for every call, so the listener receives a
                    // distinct array each time.
                    this.listener.onDetectAudioData(speech);

                    // 処理済みバイト数を加算
                    // 1ブロックあたり VAD_UNIT サンプル、1サンプル2バイト
                    this.chunkCount++;
                    // blockCount 10 adds 160 * 10 * 2 = 3200 bytes.
                    this.processedBytes += (VAD_UNIT * this.blockCount) * 2;
                }

                continue;
            }

            // Zero means no more data for now; queued blocks wait for the next detect() call.
            if (size == 0 ) {
                // まだ、検出されていないので終了。
                break;
            }

            // End of segment: queued blocks that never filled a full group are not sent to the
            // listener, and ResetSBM discards them.
            if (size == -1 ) {
                Log.d(TAG, "SBM END Speech.");

                // 検出完了。
                this.status = 3;

                // This must run before ResetSBM, which sets processedBytes back to 0.
                this.listener.onDetectEndPoint(this.processedBytes);

                // false clears only the Java-side counters, queue and status; the native instance
                // is not reset here.
                this.ResetSBM(false);

                break;
            }

            // An error ends draining by throwing, leaving status and the queue as they were.
            if (size == -2) {
                String errMsg = String.format("ReadSBM ErrId = %d, %s", this.GetSBMLastError(), this.GetSBMLastErrorMessage());
                Log.d(TAG, errMsg);
                throw new Exception("区間検出に失敗しました。 " + errMsg);
            }

        }
    }

    /**
     * SBM Earth のネイティブインスタンスを生成する。
     */
    public void BeginSBM() {
        // open() checks for an existing handle before calling this; the new handle replaces
        // nativeId.
        Log.d(TAG, "BeginSBM()");
        this.nativeId = beginSBM();
    }

    /**
     * SBMの取得に使用するモードを変更します。
     *
     * @param mode            モード
     * @param pStrInitialData モデルデータ
     * @param nLength         モデルデータ バイト数
     */
    public void SetSBMMode(int mode, byte[] pStrInitialData, int nLength) {
        Log.d(TAG, "SetSBMMode() mode: " + mode);
        this.setSBMMode(this.nativeId, mode, pStrInitialData, nLength);
    }

    /**
     * 音声片区間検出
     *
     * @param pxInputFrames 入力音声データ
     * @param nLenght       入力音声データのバイト数
     * @return 0: 成功、0以外: エラー
     */
    public int DetectSBM(short[] pxInputFrames, int nLenght) {
        // nLenght is in bytes, two per sample, as detect() computes it.
        return this.detectSBM(this.nativeId, pxInputFrames, nLenght);
    }

    /**
     * 発話区間を読み込む
     * バッファにSBMで検出した発話区間を読み込む。
     *
     * @param pxInputFrames 読み込み先バッファ
     * @param nLenght       読み込むバイト数
     * @return 読み込んだバイト数、0: 未検出、-1: 区間終了、-2: エラー
     */
    public int ReadSBM(short[] pxInputFrames, int nLenght) {
        // The result mixes a byte count with the negative codes listed above, so callers must test
        // its sign before treating it as a length.
        return this.readSBM(this.nativeId, pxInputFrames, nLenght);
    }

    /**
     * SBM Earth のネイティブインスタンスを破棄する。
     */
    public void EndSBM() {
        Log.d(TAG, "EndSBM()");

        // The handle is copied and zeroed under the lock, so of repeated or concurrent calls only
        // one reaches endSBM; the native call itself runs outside the lock.
        long nativeId;
        synchronized (this) {
            nativeId = this.nativeId;

            if (this.nativeId == 0) {
                // 既にDetectorのNativeインスタンスは破棄されている……。
                Log.d(TAG, "nativeId is zero!!");
                return;
            }

            this.nativeId = 0;
            // Status 4 makes later detect() calls return at once.
            this.status = 4;
        }

        this.endSBM(nativeId);
    }

    /**
     * STATEをreadyに戻す
     * 新しい時刻列の音声片検出のためにSTATEをreadyに戻して、再び観測ベクトルの取得を開始できるようにします。
     *
     * @param nativeInstance true の場合、ネイティブ側もリセットする
     */
    public void ResetSBM(boolean nativeInstance) {
        // detect() calls this with false at each segment end.
        Log.d(TAG, "ResetSBM()");

        synchronized (this) {
            // Status 1 makes the next positive read fire onDetectStartPoint again.
            this.status = 1;

            // 送信済みバイト数・チャンク数を初期化
            this.processedBytes = 0;
            this.chunkCount = 0;

            // バッファをクリア
            if (!this.notifyBuffer.isEmpty()) {
                Log.w(TAG, "notifyBuffer clear size => " + notifyBuffer.size());
                this.notifyBuffer.clear();
            }

            // Only with true is the native detector reset as well, using the handle held at that
            // moment.
            if (nativeInstance) {
                this.resetSBM(this.nativeId);
            }
        }
    }

    /**
     * 区間検出を一時停止する。
     */
    public void StopSBM() {
        Log.d(TAG, "StopSBM()");

        // Only the native side is told; status and the Java-side queue are unchanged.
        this.stopSBM(this.nativeId);
    }

    /**
     * パラメータ設定
     *
     * @param lpKey キー
     * @param value 値
     */
    public int SetSBMVariavle(String lpKey, int value) {
        Log.d(TAG, "setSBMVariavle : " + lpKey + " " + value);

        return this.setSBMVariavle(this.nativeId, lpKey, value);
    }

    /**
     * パラメータ取得
     *
     * @param lpKey キー
     */
    public int GetSBMVariable(String lpKey) {
        // open() uses this both for logging and for the window-size calculation.
        return this.getSBMVariable(this.nativeId, lpKey);
    }

    /**
     * パラメータ設定 String型
     *
     * @param lpName  キー
     * @param lpValue 値
     */
    public void setStringParameter(String lpName, String lpValue) {
        Log.d(TAG, "setStringParameter : " + lpName + " " + lpValue);

        this.SetStringParameter(this.nativeId, lpName, lpValue);
    }

    /**
     * パラメータ設定 Byte Array
     *
     * @param lpName  キー
     * @param pValue  値
     * @param nLength 値のバイト数
     */
    public void setPointerParameter(String lpName, byte[] pValue, int nLength) {
        Log.d(TAG, "setPointerParameter : " + lpName + ", size : " + nLength);

        this.SetPointerParameter(this.nativeId, lpName, pValue, nLength);
    }

    /**
     * パラメータ設定 Int型
     *
     * @param lpKey  キー
     * @param nValue 値
     */
    public void setIntParameter(String lpKey, int nValue) {
        Log.d(TAG, "setIntParameter : " + lpKey + " " + nValue);

        this.SetIntParameter(this.nativeId, lpKey, nValue);
    }

    /**
     * パラメータ設定 Double型
     *
     * @param lpKey  キー
     * @param dValue 値
     */
    public void setRealParameter(String lpKey, double dValue) {
        Log.d(TAG, "setRealParameter : " + lpKey + " " + dValue);

        this.SetRealParameter(this.nativeId, lpKey, dValue);
    }

    /**
     * 環境変数取得 String型
     *
     * @param lpKey キー
     */
    public String getStringParameter(String lpKey) {
        // The get*Parameter methods read through the GetVADVariable* natives, while GetSBMVariable
        // reads its keys through getSBMVariable.
        return this.GetVADVariableStr(this.nativeId, lpKey);
    }

    /**
     * 環境変数取得 Int型
     *
     * @param lpKey キー
     */
    public int getIntParameter(String lpKey) {
        return this.GetVADVariableInt(this.nativeId, lpKey);
    }

    /**
     * 環境変数取得 Double型
     *
     * @param lpKey キー
     */
    public double getRealParameter(String lpKey) {
        return this.GetVADVariableReal(this.nativeId, lpKey);
    }

    /**
     * 最後のエラーIDを取得する。
     */
    public int getLastError() {
        // Passes no handle, unlike GetSBMLastError, which reads the error of the current instance.
        return this.GetLastError();
    }

    /**
     * 最後のエラーIDに対応するエラー詳細を文字列で返す。
     */
    public String getLastErrorMessage() {
        return this.GetLastErrorMessage();
    }

    /**
     * 最後のエラーIDを取得する。
     */
    public int GetSBMLastError() {
        // detect() pairs this with GetSBMLastErrorMessage to build its exception messages.
        return this.getSBMLastError(this.nativeId);
    }

    /**
     * 最後のエラーIDに対応するエラー詳細を文字列で返す。
     */
    public String GetSBMLastErrorMessage() {
        return this.getSBMLastErrorMessage(this.nativeId);
    }

    private native long beginSBM();

    private native void setSBMMode(long nativeId, int mode, byte[] pStrInitialData, int nLength);

    private native int detectSBM(long nativeId, short[] pxInputFrames, int nLenght);

    private native int readSBM(long nativeId, short[] pxInputFrames, int nLenght);

    private native void endSBM(long nativeId);

    private native void resetSBM(long nativeId);

    private native void stopSBM(long nativeId);

    private native int setSBMVariavle(long nativeId, String lpKey, int value);

    private native int getSBMVariable(long nativeId, String lpKey);

    private native void SetPointerParameter(long nativeId, String lpName, byte[] pValue, int nLength);

    private native void SetStringParameter(long nativeId, String lpName, String lpValue);

    private native void SetIntParameter(long nativeId, String lpKey, int nValue);

    private native void SetRealParameter(long nativeId, String lpKey, double dValue);

    private native int GetVADVariableInt(long nativeId, String lpKey);

    private native double GetVADVariableReal(long nativeId, String lpKey);

    private native String GetVADVariableStr(long nativeId, String lpKey);

    private native int GetLastError();

    private native String GetLastErrorMessage();

    private native int getSBMLastError(long nativeId);

    private native String getSBMLastErrorMessage(long nativeId);

    /**
     * Callbacks run synchronously inside detect(). onDetectStartPoint precedes the first audio
     * array of a segment. onDetectEndPoint reports the bytes delivered through onDetectAudioData
     * since the last reset; three arrays from ten blocks each give 9600.
     */
    public interface OnSbmDetectListener {
        /**
         * 区間検出開始ポイントで呼び出される。
         */
        void onDetectStartPoint();

        /**
         * 区間検出終了ポイントで呼び出される。
         *
         * @param processedBytes 処理した音声データのサイズ。
         */
        void onDetectEndPoint(int processedBytes);

        /**
         * 通知バッファが指定ブロック数に達した時点で呼び出される。
         *
         * @param audioData 検出された区間データ。
         */
        void onDetectAudioData(short[] audioData);
    }
}
