package cn.org.bjca.signet.component.seal.consts;

/**
 * Constants of the signature-image screens. CaptureSignActivity implements it and reads none of
 * them yet.
 */
public interface SetSignImgConst {
}
