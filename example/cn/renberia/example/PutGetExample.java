/*
 * All puts finish before any get starts. The list infos keeps each put result in argument order,
 * so the second loop finds a file's id and hashes at index i - 4. Each get then checks the
 * download against the hashes its put returned.
 */
package cn.renberia.example;

import cn.renberia.common.FileHashInfo;
import cn.renberia.fps.client.FpsClient;
import cn.renberia.fps.utils.FileTypeEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Puts each file to the server, then gets each back into file.download. Arguments: host port userName password file... */
public class PutGetExample {
	public static void main(String[] args) throws Exception {
		FpsClient client = new FpsClient(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		List<FileHashInfo> infos = new ArrayList<FileHashInfo>();
		for (int i = 4; i < args.length; i++) {
			FileHashInfo info = client.put(FileTypeEnum.OTHER, args[i]);
			// get(0) expects put to return at least one hash.
			System.out.println("put " + args[i] + ": fileId " + info.getFileId() + ", hash " + info.getHashValues().get(0));
			infos.add(info);
		}
		for (int i = 4; i < args.length; i++) {
			FileHashInfo info = infos.get(i - 4);
			// For example, the argument data/a.txt gives the absolute path of data/a.txt plus
			// .download, next to the source file.
			String target = new File(args[i]).getAbsolutePath() + ".download";
			client.get(info.getFileId(), target, info.getHashValues());
			System.out.println("got " + info.getFileId() + " into " + target);
		}
	}
}
